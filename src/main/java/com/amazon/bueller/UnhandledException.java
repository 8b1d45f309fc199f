package com.amazon.bueller;

import android.util.Log;

/**
 * Reports a Throwable that a caller caught and chose not to rethrow. It only logs: the caller
 * carries on after it returns.
 */
public class UnhandledException {
    public static void onException(String tag, Throwable t) {
        Log.e(tag, "Unhandled exception", t);
    }
}
