package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

/**
 * A TextView in one of the launcher's fonts whose text starts textPaddingTop below its top, so it
 * lines up with the icon beside it.
 */
public class IconTextView extends TextView {
    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView, defStyle, 0);
        try {
            if (!isInEditMode()) {
                setTypeface(Fonts.get(context, a.getInt(R.styleable.IconTextView_font, -1)));
            }
            int paddingTop = a.getDimensionPixelSize(R.styleable.IconTextView_textPaddingTop, getPaddingTop());
            setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
        } finally {
            a.recycle();
        }
    }
}
