/*
 * Browsing modes that the settings' rootType value names, matched by enum name.
 */
package com.obvizo.v2.core.roots;

public class BrowsingSettings {
    public enum GBBrowsingModeType {
        BROWSING_MODE_SWIPE,
        BROWSING_MODE_LITTLE_SWIPE
    }
}
