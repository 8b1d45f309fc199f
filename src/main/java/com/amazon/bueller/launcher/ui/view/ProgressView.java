package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.bueller.launcher.R;

/**
 * A progress bar: its progress_bar child fills the share of its width that setProgress gives, in
 * percent.
 */
public class ProgressView extends FrameLayout {
    private int mProgress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the progress, 0 to 100. */
    public void setProgress(int progress) {
        mProgress = progress;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bar = findViewById(R.id.progress_bar);
        if (bar != null) {
            bar.layout(0, 0, (right - left) * mProgress / 100, bottom - top);
        }
    }
}
