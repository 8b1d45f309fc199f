package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

/**
 * A TextView in one of the launcher's fonts (font attribute), with an optional text shadow
 * (textShadow, in android:shadowColor).
 */
public class FontableTextView extends TextView {
    private static final float SHADOW_RADIUS = 2f;
    private static final float SHADOW_OFFSET = 1f;

    public FontableTextView(Context context) {
        this(context, null);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView, defStyle, 0);
        try {
            if (!isInEditMode()) {
                setTypeface(Fonts.get(context, a.getInt(R.styleable.FontableTextView_font, -1)));
            }
            if (a.getBoolean(R.styleable.FontableTextView_textShadow, false)) {
                setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET,
                        a.getColor(R.styleable.FontableTextView_android_shadowColor, Color.BLACK));
            }
        } finally {
            a.recycle();
        }
    }
}
