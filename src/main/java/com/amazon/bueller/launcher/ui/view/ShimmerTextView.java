/*
 * Draws a TextView's text with a moving horizontal gradient that is dim except for a narrow bright
 * band. A repeating ValueAnimator stores its current offset in mSweep and invalidates, and onDraw
 * turns that offset into a translation of a gradient it builds for the view's width. The animator
 * being non-null is the only flag for "sweeping": startAnimation creates it, clearAnimation (also
 * run on detach) cancels it and takes the shader off the paint.
 */
package com.amazon.bueller.launcher.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

/**
 * A TextView across whose dimmed text a band of shimmerColor keeps sweeping, for text that stands
 * for work in progress. startAnimation() starts the sweep and clearAnimation() stops it.
 */
public class ShimmerTextView extends TextView {
    /**
     * One pass of the band from off the left edge to off the right edge; the animator then
     * restarts at -1.
     */
    private static final long SWEEP_MS = 1500;

    private final int mShimmerColor;
    private final int mDimColor;
    private final Matrix mMatrix = new Matrix();
    private ValueAnimator mAnimator;
    private LinearGradient mGradient;
    private float mSweep;

    public ShimmerTextView(Context context) {
        this(context, null);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDimColor = context.getResources().getColor(R.color.text_shimmer_dim_color);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerTextView, defStyle, 0);
        try {
            // With no shimmerColor attribute the band uses the text colour in effect at
            // construction time.
            mShimmerColor = a.getColor(R.styleable.ShimmerTextView_shimmerColor, getCurrentTextColor());
        } finally {
            // Recycled in finally so the TypedArray is handed back even if reading the colour
            // throws.
            a.recycle();
        }
    }

    /** Starts the sweep; it goes on until clearAnimation(). */
    public void startAnimation() {
        // A second call while sweeping keeps the one running animator instead of stacking another.
        if (mAnimator != null) {
            return;
        }
        // The offset is a fraction of the width: with width 200, -1 shifts the band's centre (at
        // 0.5) to x -100 and 1 to x 300, both outside the view, so each pass enters and leaves
        // fully.
        mAnimator = ValueAnimator.ofFloat(-1f, 1f);
        mAnimator.setDuration(SWEEP_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSweep = (Float) animation.getAnimatedValue();
                // Each animator frame forces a redraw, since onDraw reads mSweep.
                invalidate();
            }
        });
        mAnimator.start();
        invalidate();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // onDraw only sets the shader while animating, so without this the last gradient frame
        // would stay frozen on the text.
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep invalidating a view that is no longer
        // shown.
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient's stops are in pixels of the old width, so it is dropped and rebuilt at the
        // next draw.
        mGradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimator != null) {
            if (mGradient == null) {
                // CLAMP keeps the end colour past the edges, so after any translation everything
                // outside the 0.4–0.6 band draws dim.
                mGradient = new LinearGradient(0, 0, getWidth(), 0,
                        new int[] { mDimColor, mShimmerColor, mDimColor }, new float[] { 0.4f, 0.5f, 0.6f },
                        Shader.TileMode.CLAMP);
            }
            mMatrix.setTranslate(mSweep * getWidth(), 0);
            mGradient.setLocalMatrix(mMatrix);
            getPaint().setShader(mGradient);
        }
        super.onDraw(canvas);
    }
}
