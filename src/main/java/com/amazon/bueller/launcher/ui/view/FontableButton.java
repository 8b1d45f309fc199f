/*
 * A Button with no behaviour of its own; its one- and two-argument constructors pass the
 * platform's buttonStyle attribute as the default style, so inflated and coded buttons look like
 * stock buttons.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button of the launcher's layouts.
 */
public class FontableButton extends Button {
    public FontableButton(Context context) {
        this(context, null);
    }

    public FontableButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
