/*
 * Deletes the paired-device record for one Bluetooth address through a content provider, and keeps
 * retrying once per second until exactly one row is deleted or cancel is called. start creates an
 * AsyncTask that runs the delete on a background thread. Its onPostExecute either tells the
 * listener the unpair succeeded or posts mStartRunnable on the handler, which calls start again
 * with a fresh task. cancel drops any pending retry, cancels the current task and tells the
 * listener the unpair was canceled. The activity and listener are held weakly, so a finished or
 * collected activity stops the work and a collected listener gets no callbacks.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.settings.BaseSettingsActivity;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

/**
 * Handles unpairing of a Bluetooth device, retrying until it succeeds or is canceled.
 */
public class BuellerControllerUnpairing
{
    private static final String TAG = BuellerControllerUnpairing.class.getSimpleName();

    /**
     * Wait before each retry after a failed delete; failures repeat with no limit, so this spaces
     * the attempts one second apart.
     */
    private static final int RETRY_DELAY_MS = 1000;

    private final String mAddress;
    private final WeakReference<BaseSettingsActivity> mActivity;
    private final WeakReference<IUnpairListener> mListener;
    /**
     * Created with the constructing thread's looper, so retries and the start calls they trigger
     * run on that thread; that thread must have a looper.
     */
    private final Handler mHandler;
    private final Runnable mStartRunnable;

    /**
     * Only the newest task is kept; start replaces it on every attempt, so cancel reaches only the
     * latest one.
     */
    private UnpairTask mCurrentTask;

    public BuellerControllerUnpairing(String address, BaseSettingsActivity activity, IUnpairListener listener)
    {
        if (address == null)
        {
            throw new InvalidParameterException("Address parameter required");
        }

        mAddress = address;
        mActivity = new WeakReference<BaseSettingsActivity>(activity);
        mListener = new WeakReference<IUnpairListener>(listener);

        mHandler = new Handler();
        mStartRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                start();
            }
        };
    }

    public void start()
    {
        // Each attempt builds a new task because an AsyncTask can be executed only once.
        mCurrentTask = new UnpairTask(mAddress);
        mCurrentTask.execute();
    }

    public void cancel()
    {
        // The pending retry is removed first so that a queued runnable cannot start a new task
        // after cancellation.
        mHandler.removeCallbacks(mStartRunnable);
        if (mCurrentTask != null)
        {
            mCurrentTask.cancel(true);
        }
        IUnpairListener listener = mListener.get();
        if (listener != null)
        {
            listener.onUnpairCanceled();
        }
    }

    private class UnpairTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Uri mDeleteUri;

        /**
         * appendQueryParameter encodes the address and adds it as the address query parameter of
         * the provider's device URI, and the provider uses it to pick the record to delete.
         */
        public UnpairTask(String address)
        {
            // use content provider interface to send command to GC
            mDeleteUri = Uri.parse("content://com.amazon.device.controller.provider/device").buildUpon()
                    .appendQueryParameter("address", address).build();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (isCancelled())
            {
                return false;
            }

            BaseSettingsActivity activity = mActivity.get();
            // A gone or finishing activity makes the task cancel itself; a canceled task skips
            // onPostExecute, so no retry is scheduled and the loop ends.
            if ((activity == null) || activity.isFinishing())
            {
                cancel(true);
                return false;
            }

            ContentResolver cr = activity.getContentResolver();
            // NOTE: address in URI is used
            int rows = cr.delete(mDeleteUri, null, null);
            // Only a count of exactly 1 counts as success; 0 or 2 rows both return false and lead
            // to a retry.
            return (rows == 1);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Guards against a cancel that arrives after the background work has finished, so no
            // retry or success callback follows it.
            if (isCancelled())
            {
                return;
            }

            if (!result)
            {
                Log.e(TAG, "Unpair failed. Trying again.");
                // The reposted runnable calls start one second later with a new task for the same
                // address.
                mHandler.postDelayed(mStartRunnable, RETRY_DELAY_MS);
            }
            else
            {
                IUnpairListener listener = mListener.get();
                if (listener != null)
                {
                    listener.onUnpairSuccess();
                }
            }
        }
    }
}
