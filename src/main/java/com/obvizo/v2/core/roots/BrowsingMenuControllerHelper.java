/*
 * Sends the toggle-menu action as an in-process local broadcast. A resumed RootActivity flips its
 * browsing menu when the broadcast reaches it.
 */
package com.obvizo.v2.core.roots;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BrowsingMenuControllerHelper {

    public static final String ACTION_TOGGLE_MENU_VISIBILITY = "com.obvizo.parking4you.TOGGLE_MENU_VISIBILITY";

    public static void sendToggleMenuVisibilityAction(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_TOGGLE_MENU_VISIBILITY));
    }
}
