package com.amazon.bueller.launcher.util;

import android.util.Log;

import com.amazon.bueller.UnhandledException;

import java.util.concurrent.Future;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /** Log.isLoggable refuses tags longer than this. */
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * Waits for the future and returns its result, or null when it failed or the wait was
     * interrupted (reported, not rethrown).
     */
    public static <T> T getFromFuture(Future<T> future) {
        try {
            return future.get();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
            return null;
        }
    }

    /** Log.isLoggable for the tag cut to the length that Log accepts. */
    public static boolean isSafeLoggable(String tag, int level) {
        return Log.isLoggable(tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag, level);
    }
}
