package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.amazon.bueller.launcher.R;

/**
 * A Button in one of the launcher's fonts whose text casts a shadow in the focus states that
 * shadow_mode names: none, unselected (not focused), selected (focused) or all.
 */
public class FontableButton extends Button {
    private static final int SHADOW_NONE = 0;
    private static final int SHADOW_UNSELECTED = 1;
    private static final int SHADOW_SELECTED = 2;
    private static final int SHADOW_ALL = 3;

    private final int mShadowMode;

    public FontableButton(Context context) {
        this(context, null);
    }

    public FontableButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public FontableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontableButton, defStyle, 0);
        try {
            if (!isInEditMode()) {
                setTypeface(Fonts.get(context, a.getInt(R.styleable.FontableButton_font, -1)));
            }
            mShadowMode = a.getInt(R.styleable.FontableButton_shadow_mode, SHADOW_NONE);
        } finally {
            a.recycle();
        }
        updateShadow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateShadow();
    }

    private void updateShadow() {
        boolean selected = isFocused() || isSelected();
        boolean shadow = mShadowMode == SHADOW_ALL
                || (mShadowMode == SHADOW_SELECTED && selected)
                || (mShadowMode == SHADOW_UNSELECTED && !selected);
        if (shadow) {
            float radius = getResources().getDimension(selected
                    ? R.dimen.fontable_button_shadow_padding_selected
                    : R.dimen.fontable_button_shadow_padding_default);
            setShadowLayer(radius, 0, 0, Color.BLACK);
        } else {
            setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }
}
