/*
 * Holds one parsed JSON object in a static field that load replaces wholesale. Before any load the
 * object is empty, so every getter returns its missing-key value. Section getters go through
 * section(), which yields an empty object for an unknown id or a missing "sections" map, so an
 * unknown section reads like one with no keys. Colours are parsed with Color.parseColor and enum
 * values with valueOf, so a value that is present but malformed throws instead of falling back.
 */
package com.obvizo.v2.data;

import android.graphics.Color;

import com.obvizo.v2.core.roots.BrowsingSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings: the "gbsettings" object of a JSON file, each getter reading the keys that
 * its name spells. A missing key reads as null, false or DEFAULT_COLOR.
 */
public class Settings {

    public static final int DEFAULT_COLOR = Color.WHITE;

    private static JSONObject sGbsettings = new JSONObject();

    public static void load(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole stream as one token. A missing
            // "gbsettings" key throws JSONException, which is rethrown below. Closing the scanner
            // also closes the stream.
            sGbsettings = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("gbsettings");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unreadable settings", e);
        }
    }

    private static JSONObject section(String sectionId) {
        JSONObject sections = sGbsettings.optJSONObject("sections");
        JSONObject section = sections == null ? null : sections.optJSONObject(sectionId);
        return section == null ? new JSONObject() : section;
    }

    private static int color(JSONObject settings, String key) {
        // A null fallback marks the key as absent; for example, "#112233" parses to 0xFF112233.
        String color = settings.optString(key, null);
        return color == null ? DEFAULT_COLOR : Color.parseColor(color);
    }

    public static String getGbsettingsFirstSectionId() {
        JSONObject sections = sGbsettings.optJSONObject("sections");
        // Returns the key that the object's iterator yields first, or null when there are no
        // sections.
        return sections == null || sections.length() == 0 ? null : sections.keys().next();
    }

    public static int getGbsettingsBackgroundcolor() {
        return color(sGbsettings, "backgroundColor");
    }

    public static BrowsingSettings.GBBrowsingModeType getGbsettingsRootType() {
        String type = sGbsettings.optString("rootType", null);
        // valueOf throws IllegalArgumentException for a name that is not a GBBrowsingModeType
        // constant.
        return type == null ? null : BrowsingSettings.GBBrowsingModeType.valueOf(type);
    }

    public static String getGbsettingsSectionsBackgroundimageImageurl(String sectionId) {
        JSONObject image = section(sectionId).optJSONObject("backgroundImage");
        return image == null ? null : image.optString("imageUrl", null);
    }

    public static int getGbsettingsSectionsBackgroundcolor(String sectionId) {
        return color(section(sectionId), "backgroundColor");
    }

    public static boolean getGbsettingsSectionsUsebackbuttonmenu(String sectionId) {
        // Absent keys read as false.
        return section(sectionId).optBoolean("useBackButtonMenu");
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("liveNoBufferWhenStopped");
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type", null);
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }
}
