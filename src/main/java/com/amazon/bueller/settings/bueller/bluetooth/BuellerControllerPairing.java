/*
 * Pairs one device by inserting its address into the controller content provider on an AsyncTask,
 * retrying after failed inserts, then reports the outcome to the listener on the main thread. The
 * activity and listener are held through weak references, so a pending attempt does not keep them
 * alive. If the activity is gone or finishing, the attempt ends as a failure. Each instance can
 * run only once, since its single AsyncTask cannot be executed twice.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.device.settings.BaseSettingsActivity;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

/**
 * Handles the process of pairing a particular Bueller controller.
 *
 */
public class BuellerControllerPairing {
    private static final String TAG = BuellerControllerPairing.class.getSimpleName();

    /**
     * Counts insert attempts, not retries: five failed inserts with four 5000 ms sleeps between
     * them end in failure.
     */
    private static final int TOTAL_TRIES = 5;
    private static final int PAIR_RETRY_DELAY_MS = 5000;

    private final Device mDevice;
    private final WeakReference<BaseSettingsActivity> mActivity;
    private final WeakReference<IPairingListener> mListener;
    private int mRetriesLeft = TOTAL_TRIES;
    private final PairTask mPairTask = new PairTask();

    /**
     * Class constructor.
     *
     * @param device The bueller controller to pair.
     * @param activity The activity that was providing the GUI.
     * @param listener The listener for the pairing state changes.
     */
    public BuellerControllerPairing(Device device, BaseSettingsActivity activity,
            IPairingListener listener) {
        // Checked before any field is set, so a created instance always has an address to insert.
        if (device == null || device.address == null) {
            throw new InvalidParameterException(
                    "Pairing called without a device or address to pair with!");
        }

        mDevice = device;
        mActivity = new WeakReference<BaseSettingsActivity>(activity);
        mListener = new WeakReference<IPairingListener>(listener);

    }

    /**
     * Start the pairing process.
     */
    @SuppressWarnings("unchecked")
    public void start() {
        // Call on the main thread; onPostExecute then delivers the result there.
        mPairTask.execute();
    }

    /**
     * Asynchronous task to attempt to handle the pairing tasks.
     *
     */
    private class PairTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Uri uri = Uri.parse("content://com.amazon.device.controller.provider/device");
                ContentValues values = new ContentValues();
                values.put("address", mDevice.address);

                while (true) {
                    BaseSettingsActivity activity = mActivity.get();
                    if (activity != null && !activity.isFinishing()) {
                        // A non-null returned Uri is taken as a successful pairing.
                        Uri result = activity.getContentResolver().insert(uri, values);
                        if (result != null) {
                            return true;
                        }

                        // Retry a limited number of times before giving up.
                        if (--mRetriesLeft == 0) {
                            return false;
                        }

                        Thread.sleep(PAIR_RETRY_DELAY_MS);
                    } else {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt or any other throwable falls through to return false, so the
                // listener still gets a failure result.
                Log.w(TAG, "Sleep between pair attempts interrupted", e);
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Boolean success) {
            IPairingListener listener = mListener.get();
            // If the listener has been garbage collected, the result is dropped and no callback
            // happens.
            if (listener != null) {
                listener.onPairingFinished(success, mDevice);
            }
        }
    }
}
