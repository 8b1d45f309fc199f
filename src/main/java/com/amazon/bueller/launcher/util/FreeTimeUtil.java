package com.amazon.bueller.launcher.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.amazon.bueller.UnhandledException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class regarding Free Time.
 */
public class FreeTimeUtil {

    private static final String TAG = FreeTimeUtil.class.getSimpleName();

    // FreeTime settings parameters
    private static final String ACTION_ON_CHILD_PROFILE =
            "com.amazon.tv.action.ON_CHILD_PROFILE";
    private static final String PERMISSION_ON_CHILD_PROFILE =
            "com.amazon.tv.permission.RECEIVE_ON_CHILD_PROFILE";
    private static final String SAFEMODE_SETTING_KEY = "SAFEMODE_STATE";
    private static final String IN_SAFEMODE_VALUE = "SAFEMODE";
    private static final String LAST_KNOWN_USER_ID = "LAST_KNOWN_USER_ID";
    private static final int USER_ID_PARENT = 0;
    private static final int TIMEOUT_ON_CHILD_PROFILE = 5 * 1000;
    private static final String FREE_TIME_RESPONSE_THREAD_NAME = "FreeTimeResponse";

    /**
     * Determining if the device is in Free Time mode.
     *
     * @param context The context to use.
     * @return True if in Free Time;
     *         False otherwise.
     */
    public static boolean isInFreeTime(Context context) {
        String state = Settings.Secure.getString(context.getContentResolver(),
                SAFEMODE_SETTING_KEY);
        // The match ignores case, so "safemode" also counts. An unset setting (null) means not in
        // Free Time.
        return ((state != null) && IN_SAFEMODE_VALUE.equalsIgnoreCase(state));
    }


    /**
     * Determining if the device has just been rebooted in Free Time mode.
     *
     * @param context The context to use.
     * @return True if it has been just rebooted in Free Time;
     *         False otherwise.
     */
    public static boolean isFreeTimeRebooted(Context context) {
        // A missing setting defaults to the parent id 0, which reads as not rebooted in Free Time.
        // Any non-zero id counts as rebooted.
        int currentUser = Settings.Global.getInt(context.getContentResolver(),
                LAST_KNOWN_USER_ID,
                USER_ID_PARENT);
        return currentUser != USER_ID_PARENT;
    }

    /**
     * Sending an ordered broadcast intent to FreeTime and waiting for its result.
     * This method will block till we have a response or the timeout period has expired, which
     * ever one comes first. Hence, we need to make sure this method is called by a background
     * thread.
     *
     * @param context - The context used to send the broadcast
     * @return True, if the FreeTime app sends back an affirmative response on or before the timeout
     *         period; False otherwise
     */
    public static boolean sendOnChildProfileAndWait(final Context context) {
        // The result receiver runs on this dedicated thread rather than the caller's looper. This
        // lets the latch be counted down while the calling thread is blocked in await, even when
        // the caller owns a looper.
        final HandlerThread thread = new HandlerThread(FREE_TIME_RESPONSE_THREAD_NAME);
        thread.start();

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Intent intent = new Intent(ACTION_ON_CHILD_PROFILE);
            final AtomicBoolean success = new AtomicBoolean();
            final Handler bgHandler = new Handler(thread.getLooper());
            // The anonymous receiver is the final result receiver of the ordered broadcast, so it
            // sees the result code after every permitted receiver has run. The initial code 0 is
            // not RESULT_OK, so no receiver setting a result means failure.
            context.sendOrderedBroadcast(
                    intent,
                    PERMISSION_ON_CHILD_PROFILE,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.i(TAG, "sendOnChildProfileAndWait.onReceive: got completion"
                                    + " returned");
                            success.set(getResultCode() == Activity.RESULT_OK);
                            latch.countDown();
                        }
                    },
                    bgHandler,
                    0,
                    null,
                    null
            );

            // Both conditions must hold: a reply within 5000 ms, and RESULT_OK. A reply after the
            // timeout still yields false. The AtomicBoolean carries the result across threads.
            return latch.await(TIMEOUT_ON_CHILD_PROFILE, TimeUnit.MILLISECONDS) && success.get();

        } catch (final Throwable t) {
            // Any failure, including interruption of the wait, is reported and treated as no
            // affirmative response.
            UnhandledException.onException(TAG, t);
            return false;
        } finally {
            // The thread is quit on every path, including timeout and exception, so no waiting
            // call leaves a thread behind.
            thread.quit();
        }
    }

    /**
     * Clearing FreeTime mode on the device by resetting the last known user to the parent.
     *
     * @param context The context to use.
     */
    public static void clearFreeTimeMode(Context context) {
        Log.i(TAG, "clearFreeTimeMode");
        // After this write, isFreeTimeRebooted() returns false.
        Settings.Global.putInt(context.getContentResolver(), LAST_KNOWN_USER_ID, USER_ID_PARENT);
    }

}
