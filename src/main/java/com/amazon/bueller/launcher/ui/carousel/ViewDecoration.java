package com.amazon.bueller.launcher.ui.carousel;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * An overlay that a carousel draws over or around one cover.
 */
public abstract class ViewDecoration {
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

    /** Asks for the decoration to be drawn again; the view that draws a cover redraws it. */
    protected void invalidate() {
    }
}
