package com.amazon.bueller.launcher.ui.animation;

import com.amazon.bueller.launcher.util.Releasable;

/**
 * A value that changes over time: each frame calls update() for the current value until
 * isComplete(), then release() hands the animation back.
 */
public abstract class Animation implements Releasable {
    public abstract boolean isComplete();

    /** Advances to the current time and returns the value there. */
    public abstract float update();
}
