package com.amazon.bueller.launcher.ui.animation;

import android.os.SystemClock;

import com.amazon.bueller.launcher.util.FinitePool;

/**
 * An animation that decelerates from one value and arrives at another.
 */
public class Arrive extends Animation {
    private static final FinitePool<Arrive> sPool = new FinitePool<Arrive>(16, new FinitePool.Factory<Arrive>() {
        @Override
        public Arrive create() {
            return new Arrive();
        }
    });

    private long mStart;
    private long mDurationMs;
    private float mFrom;
    private float mTo;

    private Arrive() {
    }

    /**
     * Starts an animation from {@code from} to {@code to} over {@code duration} seconds. An Arrive
     * passed as previous is restarted and returned instead of a new one.
     */
    public static Animation transition(float duration, float from, float to, Animation previous) {
        Arrive arrive = previous instanceof Arrive ? (Arrive) previous : sPool.acquire();
        arrive.mStart = SystemClock.uptimeMillis();
        arrive.mDurationMs = (long) (duration * 1000);
        arrive.mFrom = from;
        arrive.mTo = to;
        return arrive;
    }

    @Override
    public boolean isComplete() {
        return SystemClock.uptimeMillis() - mStart >= mDurationMs;
    }

    @Override
    public float update() {
        float t = mDurationMs <= 0 ? 1f
                : Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) mDurationMs);
        float eased = 1f - (1f - t) * (1f - t);
        return mFrom + (mTo - mFrom) * eased;
    }

    @Override
    public void release() {
        sPool.release(this);
    }
}
