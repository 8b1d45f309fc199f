package com.amazon.bueller.launcher.ui.carousel;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * An overlay that a carousel draws over or around one cover.
 */
public abstract class ViewDecoration {
    private View mHost;

    /** The view that draws this decoration; invalidate() redraws it. */
    public void setHost(View host) {
        mHost = host;
    }

    /** Draws the decoration for a cover drawn at coverBounds. */
    public abstract void draw(Canvas canvas, Rect coverBounds);

    /** Grows cover by the room that the decoration draws outside it, and returns it. */
    public abstract Rect getViewPadding(Rect cover);

    /**
     * Sets how selected (0 to 1) the cover is.
     *
     * @return whether the decoration must be drawn again
     */
    public boolean setSelectAmount(float selectAmount) {
        return false;
    }

    /** Lets go of what the decoration holds. */
    public void release() {
    }

    protected void invalidate() {
        if (mHost != null) {
            mHost.invalidate();
        }
    }
}
