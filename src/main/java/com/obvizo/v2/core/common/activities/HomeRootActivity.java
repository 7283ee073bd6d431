/*
 * Reuses RootActivity unchanged; the splash screen starts it for non-swipe root types.
 */
package com.obvizo.v2.core.common.activities;

public class HomeRootActivity extends RootActivity {
}
