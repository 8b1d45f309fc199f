/*
 * Runs a factory reset as a started service. The first start request launches two jobs at once: a
 * background task that sends a reset command to external controllers and, when an account of the
 * type checked by AccountHelpers is present, an OOBE deregistration whose completion is signalled
 * by a broadcast. Each job sets its own flag on the main thread and then checks the other's flag,
 * so whichever finishes second calls masterClear. masterClear broadcasts MASTER_CLEAR and stops
 * the service. A 9000 ms timeout on a main-thread Handler forces the same step if either job
 * stalls, and mMasterCleared keeps the broadcast to one send.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.FactoryReset;
import com.amazon.bueller.settings.bueller.accounts.AccountDisconnectReceiver;
import com.amazon.bueller.settings.bueller.accounts.AccountHelpers;
import com.amazon.bueller.settings.bueller.accounts.AccountManagerDelegate;
import com.amazon.bueller.settings.bueller.accounts.IAccountManager;

public class FactoryResetService extends Service {

    private static final String TAG = FactoryResetService.class.getSimpleName();

    /**
     * Milliseconds to wait for both jobs before onResetTimeout forces the reset regardless.
     */
    private static final int RESET_MAX_WAIT = 9000;

    private Handler mHandler = null;
    private Runnable mTimeoutRunnable = null;
    /**
     * Set by the first onStartCommand; later start requests are only logged, so the jobs and the
     * timeout are created once per service instance.
     */
    private boolean mFactoryResetStarted = false;

    /**
     * These completion flags are only touched on the main thread (in onPostExecute, in a receiver
     * registered without a Handler, and in the Handler callback), so they need no locking.
     */
    private boolean mControllerWiped = false;
    private boolean mAccountDeregistered = false;
    /**
     * Guards masterClear so the broadcast and stopSelf happen once, even if a job finishes after
     * the timeout has already fired.
     */
    private boolean mMasterCleared = false;

    /**
     * Non-null only when deregistration was started; it unregisters itself on receipt, which is
     * why onResetTimeout unregisters it only while mAccountDeregistered is false.
     */
    private BroadcastReceiver mReceiver = null;
    private WipeControllersTask mAsyncTask = null;

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCreate");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Received start command");
        }
        if (mFactoryResetStarted) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Skip subsequent onStartCommand");
            }
        }
        else {
            mFactoryResetStarted = true;
            IAccountManager amgr = AccountManagerDelegate.get(this);
            // With no account present the deregistration half counts as already done, so the
            // controller task alone decides when masterClear runs.
            mAccountDeregistered = !AccountHelpers.isAmazonAccountRegistered(amgr);

            if (!mAccountDeregistered) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Wait for Amazon Account Deregistration");
                }
                deregisterAccount();
            }

            mAsyncTask = new WipeControllersTask(getContentResolver());
            mAsyncTask.execute();

            // We won't wait forever
            mHandler = new Handler();
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "FactoryReset timed out after "
                                + RESET_MAX_WAIT + " ms");
                    }
                    onResetTimeout();
                }
            };
            mHandler.postDelayed(mTimeoutRunnable, RESET_MAX_WAIT);
        }
        // With START_NOT_STICKY the system does not recreate the service if its process is killed,
        // so the reset is not restarted automatically.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDestroy");
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onBind");
        }
        return null;
    }

    private void masterClear() {
        if (!mMasterCleared) {
            mMasterCleared = true;

            // Cancels the pending timeout so it cannot fire after the service has stopped.
            mHandler.removeCallbacks(mTimeoutRunnable);

            Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
            sendBroadcast(intent);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "sentBroadCast: MASTER_CLEAR");
            }

            stopSelf();
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Duplicated masterClear");
            }
        }
    }

    /**
     * Runs when the registration-started broadcast arrives; if controllers are not yet wiped it
     * does nothing and onControllerWiped finishes the reset later.
     */
    private void onAccountDeregistered() {
        if (mControllerWiped) {
            masterClear();
        }
    }

    private void onControllerWiped() {
        if (mAccountDeregistered) {
            masterClear();
        }
    }

    private void onResetTimeout() {
        if (!mAccountDeregistered) {
            this.unregisterReceiver(mReceiver);
        }

        if (!mControllerWiped) {
            // cancel(true) interrupts the background thread and makes AsyncTask call onCancelled
            // instead of onPostExecute, so mControllerWiped stays false and onControllerWiped
            // never runs.
            mAsyncTask.cancel(true);
        }

        masterClear();
    }

    private void deregisterAccount() {
        ComponentName dRcvr = new ComponentName(this, AccountDisconnectReceiver.class);
        PackageManager pm = this.getPackageManager();

        Log.i(TAG, "disabling account disconnect receiver");
        // AccountDisconnectReceiver starts OOBE registration whenever no account is present, so it
        // is disabled first to keep it from reacting to the removal this method causes;
        // DONT_KILL_APP keeps this process running.
        pm.setComponentEnabledSetting(dRcvr, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onReceive: OOBE_REGISTRATION_STARTED");
                }

                mAccountDeregistered = true;

                FactoryResetService.this.unregisterReceiver(mReceiver);
                FactoryResetService.this.onAccountDeregistered();
            }
        };


        IntentFilter amFilter = new IntentFilter("amazon.tv.oobe.extras.registrationStarted");
        // Registered before deregistration starts so the broadcast cannot be missed; only senders
        // holding the named permission can deliver it.
        FactoryResetService.this.registerReceiver(mReceiver, amFilter, "com.amazon.device.permission.SEND_OOBE_REGISTRATION", null);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "starting OOBEDeregistration");
        }
        // If the OOBE activity is enabled or in its default state, AccountHelpers returns without
        // starting anything, so no broadcast arrives and only the timeout completes the reset.
        AccountHelpers.startOOBEDeregistration(this, true);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "OOBEDeregistration started");
        }
    }

    private class WipeControllersTask extends AsyncTask<Void, Void, Void> {
        private final ContentResolver mResolver;

        private WipeControllersTask(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FactoryReset fr = new FactoryReset();
                fr.sendResetCmdToExControllers(mResolver);
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "WipeControllersTask::onCancelled");
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "WipeControllersTask::onPostExecute");
            }
            mControllerWiped = true;
            onControllerWiped();
        }
    }
}
