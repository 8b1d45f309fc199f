package com.amazon.bueller.launcher.util;

import android.view.animation.DecelerateInterpolator;

/**
 * A {@link DecelerateInterpolator} that should be used as the default interpolator.
 */
public class DefaultInterpolator extends DecelerateInterpolator {

    /**
     * Uses the default deceleration factor. Callers share this one instance rather than allocating
     * their own.
     */
    private static final DefaultInterpolator sInstance = new DefaultInterpolator();

    /**
     * @return The shared instance of the interpolator.
     */
    public static DefaultInterpolator getInstance() {
        return sInstance;
    }
}
