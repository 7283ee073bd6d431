/*
 * Builds plain buttons labelled with the back, menu or home string resource through private
 * construction. The factories ignore their section id and set no click listener, so callers must
 * attach the click handling themselves.
 */
package com.obvizo.v2.core.common.views.navbar;

import android.content.Context;
import android.widget.Button;

import com.obvizo.parking4you.R;

public class CommonNavbarButton extends Button {

    private CommonNavbarButton(Context context, int label) {
        super(context);
        setText(label);
    }

    public static CommonNavbarButton createBackButton(Context context, String sectionId) {
        return new CommonNavbarButton(context, R.string.navbar_back);
    }

    public static CommonNavbarButton createMenuButton(Context context, String sectionId) {
        return new CommonNavbarButton(context, R.string.navbar_menu);
    }

    public static CommonNavbarButton createHomeButton(Context context, String sectionId) {
        return new CommonNavbarButton(context, R.string.navbar_home);
    }
}
