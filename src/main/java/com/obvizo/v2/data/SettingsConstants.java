/*
 * Module types that a section's "type" value names, matched by enum name.
 */
package com.obvizo.v2.data;

public class SettingsConstants {
    public enum ModuleType {
        LIVE
    }
}
