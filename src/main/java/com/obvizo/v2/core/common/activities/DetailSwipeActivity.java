package com.obvizo.v2.core.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obvizo.v2.core.common.fragments.SimpleSearchbarFragment;

/**
 * A detail screen over a root: shows the section of its intent's "sectionId" with a back button.
 */
public class DetailSwipeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SimpleSearchbarFragment fragment = new SimpleSearchbarFragment(getIntent().getStringExtra("sectionId"));
            fragment.showBackButton(true);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
