/*
 * A plain LinearLayout that can be inflated from XML; it adds no behaviour of its own.
 */
package com.obvizo.v2.core.common.views.categories;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CategorieIconCircleBand extends LinearLayout {
    public CategorieIconCircleBand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
