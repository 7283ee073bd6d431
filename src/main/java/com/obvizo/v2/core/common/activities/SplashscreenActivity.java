package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obvizo.v2.core.roots.BrowsingSettings.GBBrowsingModeType;
import com.obvizo.v2.data.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: opens the section that the deep link names ("#!section=S&item=I"), else the first
 * section of the settings, in the root activity of the settings' root type.
 */
public class SplashscreenActivity extends Activity {

    private static final Pattern LINKED_SECTION = Pattern.compile("#!section=([^&]*)");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sectionId = Settings.getGbsettingsFirstSectionId();
        Uri link = getIntent().getData();
        if (link != null) {
            Matcher matcher = LINKED_SECTION.matcher(link.toString());
            if (matcher.find()) {
                sectionId = matcher.group(1);
            }
        }
        GBBrowsingModeType rootType = Settings.getGbsettingsRootType();
        boolean swipe = rootType == GBBrowsingModeType.BROWSING_MODE_SWIPE
                || rootType == GBBrowsingModeType.BROWSING_MODE_LITTLE_SWIPE;
        startActivity(new Intent(this, swipe ? RootActivity.class : HomeRootActivity.class)
                .putExtra("sectionId", sectionId));
        finish();
    }
}
