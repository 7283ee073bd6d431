/*
 * Keeps a static reference to the running application and loads the settings from the raw settings
 * resource at start. It also counts root screens through static methods, which need onCreate to
 * have run first.
 */
package com.obvizo.v2;

import android.app.Application;

import com.obvizo.parking4you.R;
import com.obvizo.v2.data.Settings;

public class GBApplication extends Application {

    private static GBApplication sInstance;

    /**
     * Root screens open (RootActivity and HomeRootActivity).
     */
    private int mNavigationDepth;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Settings.load(getResources().openRawResource(R.raw.settings));
    }

    public static int getNavigationDepth() {
        return sInstance.mNavigationDepth;
    }

    public static void changeNavigationDepth(int delta) {
        sInstance.mNavigationDepth += delta;
    }
}
