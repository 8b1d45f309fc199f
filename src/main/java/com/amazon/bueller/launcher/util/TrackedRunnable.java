/*
 * A Runnable that tracks whether it sits in a Handler queue, so post never queues it twice.
 */
package com.amazon.bueller.launcher.util;

import android.os.Handler;

public class TrackedRunnable implements Runnable {

    private boolean mIsPosted;

    @Override
    public void run() {
        // Clearing the flag when the handler runs it allows the next post.
        mIsPosted = false;
    }

    public void post(Handler handler, int delay) {
        if (!mIsPosted) {
            handler.postDelayed(this, delay);
            mIsPosted = true;
        }
    }

    public boolean isPosted() {
        return mIsPosted;
    }

    public void cancel(Handler handler) {
        if (mIsPosted) {
            handler.removeCallbacks(this);
            mIsPosted = false;
        }
    }
}
