/*
 * Root screens host a SimpleSearchbarFragment in root_container for the intent's section. They
 * show or hide the browsing menu view when a local broadcast with the toggle action arrives. The
 * receiver listens only between onResume and onPause, so toggles sent while the screen is paused
 * are dropped. onCreate and onDestroy move the application's navigation depth up and down by one,
 * so each live root activity, HomeRootActivity included, adds one to it.
 */
package com.obvizo.v2.core.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.obvizo.parking4you.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.fragments.SimpleSearchbarFragment;
import com.obvizo.v2.core.roots.BrowsingMenuControllerHelper;

/**
 * A root screen: shows the section of its intent's "sectionId" and, on the toggle action, its
 * browsing menu.
 */
public class RootActivity extends FragmentActivity {

    private View mBrowsingMenu;

    private final BroadcastReceiver mToggleMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flips between VISIBLE and GONE; a view that is INVISIBLE also becomes VISIBLE.
            mBrowsingMenu.setVisibility(mBrowsingMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GBApplication.changeNavigationDepth(1);
        setContentView(R.layout.root_activity);
        mBrowsingMenu = findViewById(R.id.browsing_menu);
        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // one here again would stack a second fragment over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, new SimpleSearchbarFragment(getIntent().getStringExtra("sectionId")))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mToggleMenuReceiver,
                new IntentFilter(BrowsingMenuControllerHelper.ACTION_TOGGLE_MENU_VISIBILITY));
    }

    @Override
    protected void onPause() {
        // Unregisters before super so the receiver is never left registered while paused, matching
        // the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mToggleMenuReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GBApplication.changeNavigationDepth(-1);
        super.onDestroy();
    }

    /**
     * Pops the fragment back stack, or finishes when nothing is left to pop.
     */
    public void popFragments() {
        // popBackStackImmediate returns false when the back stack is empty; only then does the
        // activity finish.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }
}
