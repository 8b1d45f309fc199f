/*
 * Puts a factory reset behind a confirmation dialog. When a parental PIN or FreeTime applies, it
 * first requires the parental-control password activity. Confirming starts FactoryResetService.
 * Declining or cancelling broadcasts FACTORY_RESET_CANCELED and finishes. Every dialog callback
 * and the timer do nothing once the activity is finishing, and every dialog callback stops the
 * timer first so a click and the countdown cannot both start the reset.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.amazon.android.settings.GlobalControlSettingsProvider;
import com.amazon.bueller.launcher.util.FreeTimeUtil;
import com.amazon.bueller.settings.R;

import java.lang.ref.WeakReference;

/**
 * Confirm and execute a factory reset of the device. Optionally, an automatic reset timeout may be
 * specified (in milliseconds) with {@value #FACTORY_RESET_EXTRA_AUTO_TIMEOUT}. The timeout will
 * cause the device to be automatically reset after the timer expires, while a cancel will cause
 * this activity to finish without making the reset. If no timeout is specified, or it is 0,
 * the reset operation will require the button to be clicked.
 */
public final class FactoryResetActivity extends Activity
{
    private static final String FACTORY_RESET_EXTRA_AUTO_TIMEOUT =
        "auto_timeout";

    private static final String FACTORY_RESET_CANCELED =
        "com.amazon.tv.settings.BACKUP_AND_RESET_CANCELED";

    /**
     * Request code that onActivityResult matches for the password check.
     */
    private static final int PCON_PASSWORD_REQUEST = 1;

    // Number of times password allowed to fail before backdoor factory reset
    private static final int BACK_DOOR_COUNT = 5;
    /**
     * Static, so failed password results are counted across instances of this activity within the
     * same process, not per screen.
     */
    private static int sCountBackDoor = BACK_DOOR_COUNT;

    private static final String TAG = FactoryResetActivity.class.getSimpleName();
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GlobalControlSettingsProvider globalControlSettingsProvider = new GlobalControlSettingsProvider(getApplicationContext());

        // If free time-lock is active, or PC is active, then reset must have password
        if (globalControlSettingsProvider.isParentalPINOn() ||
            FreeTimeUtil.isInFreeTime(this) || FreeTimeUtil.isFreeTimeRebooted(this)) {
            // query PC
            Intent pcIntent = new Intent("com.amazon.settings.CHECK_PARENTAL_PASSWORD").
                                    setPackage("com.amazon.parentalcontrols");
            // The result comes back in onActivityResult, which shows the dialog only on RESULT_OK
            // or once the failure count runs out.
            startActivityForResult(pcIntent, PCON_PASSWORD_REQUEST);
        } else {
            // Allow factory reset without password
            runConfirmationDialog();
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling goes through the cancel listener, which broadcasts the cancellation and
        // finishes unless the activity is already finishing when it runs, so leaving the screen
        // counts as declining.
        try {
            if (this.mDialog != null) {
                this.mDialog.cancel();
                this.mDialog = null;
            }
            super.onStop();
        } catch (Throwable t) {
            Log.e(TAG, "onStop: unexpected exception", t);
        }
    }

    private void runConfirmationDialog() {
        final String titleStr = this.getString(R.string.factory_reset_title);
        final String cancelStr = this.getString(R.string.cancel);

        // We read the intent before creating the dialog, because the dialog needs that data
        int timeout = getIntent().getIntExtra(FACTORY_RESET_EXTRA_AUTO_TIMEOUT, 0);
        // A timeout of 0 or less gives no timer and the plain yes/no text. Example: 30000 ms shows
        // 30 in the message; integer division means 2500 ms shows 2.
        final ResetTimeout resetTimeout = timeout > 0 ? new ResetTimeout(this, timeout) : null;

        String msgStr;
        String okStr;
        if (resetTimeout == null) {
            msgStr = getString(R.string.factory_reset_text);
            okStr = getString(R.string.factory_reset_yes);
        } else {
            msgStr = getString(R.string.factory_reset_timer_text, timeout / 1000);
            okStr = getString(R.string.factory_reset_ok);
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(titleStr)
                .setMessage(msgStr)

                .setPositiveButton(okStr,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // After this click AlertDialog dismisses the dialog, and the dismiss
                            // listener then finishes the activity once factoryReset has started
                            // the service.
                            if (FactoryResetActivity.this.isFinishing()) {
                                return;
                            }
                            // Cancel any previously created timer
                            if (resetTimeout != null) {
                                resetTimeout.cancel();
                            }
                            FactoryResetActivity.this.factoryReset();
                        }
                    })

                .setNegativeButton(cancelStr,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (FactoryResetActivity.this.isFinishing()) {
                                return;
                            }
                            // Cancel any previously created timer
                            if (resetTimeout != null) {
                                resetTimeout.cancel();
                            }
                            dialog.dismiss();
                            // Only this button and the cancel listener send the cancellation
                            // broadcast; a plain dismissal finishes without it.
                            FactoryResetActivity.this.sendBroadcast(new Intent(FACTORY_RESET_CANCELED));
                            FactoryResetActivity.this.finish();
                        }
                    }).create();


        this.mDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface)
                    {
                        if (FactoryResetActivity.this.isFinishing()) {
                            return;
                        }
                        // Cancel any previously created timer
                        if (resetTimeout != null) {
                            resetTimeout.cancel();
                        }
                        FactoryResetActivity.this.sendBroadcast(new Intent(FACTORY_RESET_CANCELED));
                        FactoryResetActivity.this.finish();
                        paramDialogInterface.cancel();
                    }
                });
        this.mDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface paramDialogInterface)
                {
                    if (FactoryResetActivity.this.isFinishing()) {
                        return;
                    }
                    // Cancel any previously created timer
                    if (resetTimeout != null) {
                        resetTimeout.cancel();
                    }
                    FactoryResetActivity.this.finish();
                    // Clearing mDialog keeps onStop from cancelling it again and makes a running
                    // timer stop at its next tick.
                    FactoryResetActivity.this.mDialog = null;
                }
            });

        // Make sure the cancel button is what is operated if the trigger button is held
        // down until the dialog appears, and that it has focus so it can be clicked.
        this.mDialog.show();
        // button2 is the AlertDialog negative button, the cancel one here. Its view exists only
        // after show(), which is why this lookup comes after it.
        TextView viewButton = (TextView) this.mDialog.findViewById(android.R.id.button2);
        viewButton.requestFocus();

        // start auto reset if specified in intent
        if (resetTimeout != null) {
            // Started only after show(), because onTick looks up the dialog's message view.
            resetTimeout.start();
        }
    }

    private void factoryReset()
    {
        // The isFinishing guard keeps a late click or timer expiry from starting the service after
        // the activity has been closed.
        if (!this.isFinishing()) {
            Intent intent = new Intent(this, FactoryResetService.class);
            this.startService(intent);
        }
    }
 
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        }
        // A result that arrives while the activity is finishing is ignored, so no dialog opens.
        if (this.isFinishing()) {
            Log.w(TAG, "onActivityResult: activity already finishing");
            return;
        }

        switch (requestCode) {
            case PCON_PASSWORD_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Show reset dialog
                    runConfirmationDialog();
                } else if (--sCountBackDoor > 0) {
                    finish();
                } else {
                    // Backdoor: show the reset dialog anyway
                    sCountBackDoor = BACK_DOOR_COUNT;
                    Log.i(TAG, "onActivityResult: backdoor past PC to Factory Reset");
                    runConfirmationDialog();
                }
                break;
            default:
                Log.w(TAG, "onActivityResult: unrecognized requestCode");
                break;
        }
    }

    /**
     * Static and holding only a WeakReference, so a pending countdown does not keep the activity
     * alive. Each callback checks the reference before using it.
     */
    private static class ResetTimeout extends CountDownTimer
    {
        private final WeakReference<FactoryResetActivity> mActivity;

        ResetTimeout(FactoryResetActivity activity, int timeout) {
            // Counts down timeout milliseconds and ticks every 1000 ms to refresh the remaining
            // seconds in the dialog message.
            super(timeout, 1000);
            mActivity = new WeakReference<FactoryResetActivity>(activity);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            FactoryResetActivity activity = mActivity.get();
            // The dismiss listener nulls mDialog, so a closed dialog stops the countdown here.
            if (activity == null || activity.isFinishing() || activity.mDialog == null) {
                Log.i(TAG, "ResetTimeout.onTick: activity already dismissed");
                cancel();
                return;
            }

            final TextView viewMsg = (TextView) activity.mDialog.findViewById(android.R.id.message);
            if (viewMsg == null) {
                Log.i(TAG, "ResetTimeout.onTick: dialog msg null");
                cancel();
                return;
            }
            // Integer division: 29400 ms remaining shows 29.
            viewMsg.setText(activity.getString(R.string.factory_reset_timer_text,
                                                millisUntilFinished / 1000));
        }

        @Override
        public void onFinish()
        {
            // On expiry the reset starts without a click, unless the activity is gone or
            // finishing.
            FactoryResetActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                Log.i(TAG, "ResetTimeout.onFinish: activity already dismissed");
                cancel();
            } else {
                activity.factoryReset();
            }
        }
    }

}
