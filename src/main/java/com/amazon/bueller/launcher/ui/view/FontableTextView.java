/*
 * A TextView with no behaviour of its own, built only through constructors that chain to the
 * three-argument one.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView of the launcher's layouts.
 */
public class FontableTextView extends TextView {
    public FontableTextView(Context context) {
        this(context, null);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        // A default style attribute of 0 looks up no theme style, unlike TextView's own
        // two-argument constructor, which applies the theme's text view style.
        this(context, attrs, 0);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
