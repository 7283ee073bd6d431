/*
 * A horizontal bar that initUI fills with a search field taking the width left over.
 */
package com.obvizo.v2.core.users.search.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvizo.parking4you.R;

public class Searchbar extends LinearLayout {

    public Searchbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initUI(String sectionId) {
        EditText field = new EditText(getContext());
        field.setHint(R.string.search_hint);
        // Width 0 with weight 1 lets the field take whatever width the other children leave.
        addView(field, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * The bar's height from its layout, known before the bar is measured.
     */
    public int getNavBarHeight() {
        // Needs layout params, so the bar must already be in a layout; MATCH_PARENT or
        // WRAP_CONTENT heights read as their negative constants.
        return getLayoutParams().height;
    }

    public void addLeftButton(View button, View.OnClickListener listener) {
        button.setOnClickListener(listener);
        // Index 0 puts each button added later to the left of those added before.
        addView(button, 0);
    }
}
