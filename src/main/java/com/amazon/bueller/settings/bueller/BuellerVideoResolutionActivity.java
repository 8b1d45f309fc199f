/*
 * Shows the HDMI output resolutions as a list of check boxes and lets the user switch between them
 * with a timed confirm step. Selecting an unchecked box makes the nested ResolutionChanger record
 * the request and ask the audio/video settings manager to apply the new mode asynchronously. The
 * manager reports back through the changer's success or error callbacks. On success a dialog
 * counts down from 20 seconds: confirming commits the mode and closes the screen, while
 * cancelling, timing out or leaving the screen reverts it. The changer's mPreference field marks a
 * pending request and is shared with the activity's lifecycle methods, which block Back and clean
 * up around it.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DeviceAudioVideoSettingsManager;
import com.amazon.device.settings.DoublePaneSettingsActivity;
import com.amazon.device.settings.hdmi.HDMIResolutionMap;
import com.amazon.device.settings.hdmi.ResolutionInfoStruct;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BuellerVideoResolutionActivity
        extends DoublePaneSettingsActivity
{
    /**
     * Cut to 23 characters, the Android log tag limit; the class name is longer, so substring
     * never throws here.
     */
    private static final String S_TAG = BuellerVideoResolutionActivity.class.getSimpleName().
            substring(0, 23);
    
    /**
     * The two maps are inverses over the same five entries, and their string keys must match the
     * check box keys in the preference XML.
     */
    private static final Map<HDMIResolutionMap.SupportedResolutionsEnum, String> RESOLUTION_TO_KEY;
    private static final Map<String, HDMIResolutionMap.SupportedResolutionsEnum> KEY_TO_RESOLUTION;
    /**
     * The confirm dialog counts down for 20000 ms, ticking every 1000 ms.
     */
    private static final int CANCEL_TIMEOUT_MSECS = 20 * 1000;
    /**
     * 20000 / 20 = 1000 ms: how long a new request stays blocked after the confirm dialog closes.
     */
    private static final int CANCEL_COOLDOWN_MSECS = CANCEL_TIMEOUT_MSECS / 20;
    private static final int CANCEL_UPDATE_MSECS = 1000;

    private DeviceAudioVideoSettingsManager mAVSettingsMngr;
    /**
     * Created once in onCreate and used as both the change listener of every check box and the
     * HDMI event listener.
     */
    private ResolutionChanger mResChanger;
        
    static
    {
        Map<String, HDMIResolutionMap.SupportedResolutionsEnum> keyToResolution = new HashMap<String, HDMIResolutionMap.SupportedResolutionsEnum>();
        Map<HDMIResolutionMap.SupportedResolutionsEnum, String> resolutionToKey = new HashMap<HDMIResolutionMap.SupportedResolutionsEnum, String>();
        // Each key gets one entry in each direction, so a lookup either way reaches the same pair.
        keyToResolution.put("auto_resolution", HDMIResolutionMap.SupportedResolutionsEnum.Resolution_Auto);
        resolutionToKey.put(HDMIResolutionMap.SupportedResolutionsEnum.Resolution_Auto, "auto_resolution");
        keyToResolution.put("resolution_1080at60Hz", HDMIResolutionMap.SupportedResolutionsEnum.Height1080_Width1920_60Hz_Aspect16x9_Progressive);
        resolutionToKey.put(HDMIResolutionMap.SupportedResolutionsEnum.Height1080_Width1920_60Hz_Aspect16x9_Progressive, "resolution_1080at60Hz");
        keyToResolution.put("resolution_1080at50Hz", HDMIResolutionMap.SupportedResolutionsEnum.Height1080_Width1920_50Hz_Aspect16x9_Progressive);
        resolutionToKey.put(HDMIResolutionMap.SupportedResolutionsEnum.Height1080_Width1920_50Hz_Aspect16x9_Progressive, "resolution_1080at50Hz");
        keyToResolution.put("resolution_720at60Hz", HDMIResolutionMap.SupportedResolutionsEnum.Height720_Width1280_60Hz_Aspect16x9_Progressive);
        resolutionToKey.put(HDMIResolutionMap.SupportedResolutionsEnum.Height720_Width1280_60Hz_Aspect16x9_Progressive, "resolution_720at60Hz");
        keyToResolution.put("resolution_720at50Hz", HDMIResolutionMap.SupportedResolutionsEnum.Height720_Width1280_50Hz_Aspect16x9_Progressive);
        resolutionToKey.put(HDMIResolutionMap.SupportedResolutionsEnum.Height720_Width1280_50Hz_Aspect16x9_Progressive, "resolution_720at50Hz");
        
        // Wrapped read-only so the static tables cannot be changed after class initialisation.
        RESOLUTION_TO_KEY = Collections.unmodifiableMap(resolutionToKey);
        KEY_TO_RESOLUTION = Collections.unmodifiableMap(keyToResolution);
    }

    @Override
    protected int getPrefResourceId()
    {
        return R.xml.bueller_video_resolution;
    }

    @Override
    protected int getTitleIconId()
    {
        return R.drawable.system_35;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.bueller_video_resolution_title;
    }
    
    @Override
    protected int getDetailsPaneLayout()
    {
        return R.layout.video_pane;
    }

    @Override
    protected void refreshDetailsPane()
    {
        // The description depends on both the focused resolution and whether it is the currently
        // checked one, e.g. the 720p 50 Hz box while checked shows video_720_50Hz_desc_checked.
        Preference pref = getSelectedPreference();
        if (pref instanceof CheckBoxPreference)
        {
            CheckBoxPreference prefCheckBox = (CheckBoxPreference) pref;
            TextView view = (TextView)findViewById(R.id.video_desc);
            switch (KEY_TO_RESOLUTION.get(prefCheckBox.getKey()))
            {
                case Resolution_Auto:                   
                    view.setText(prefCheckBox.isChecked() ? getString(R.string.video_auto_desc_checked)
                            : getString(R.string.video_auto_desc_unchecked));
                    break;
                case Height1080_Width1920_60Hz_Aspect16x9_Progressive:
                    view.setText(prefCheckBox.isChecked() ? getString(R.string.video_1080_60Hz_desc_checked)
                            : getString(R.string.video_1080_60Hz_desc_unchecked));
                    break;
                case Height1080_Width1920_50Hz_Aspect16x9_Progressive:
                    view.setText(prefCheckBox.isChecked() ? getString(R.string.video_1080_50Hz_desc_checked)
                            : getString(R.string.video_1080_50Hz_desc_unchecked));
                    break;
                case Height720_Width1280_60Hz_Aspect16x9_Progressive:
                    view.setText(prefCheckBox.isChecked() ? getString(R.string.video_720_60Hz_desc_checked)
                            : getString(R.string.video_720_60Hz_desc_unchecked));
                    break;
                case Height720_Width1280_50Hz_Aspect16x9_Progressive:
                    view.setText(prefCheckBox.isChecked() ? getString(R.string.video_720_50Hz_desc_checked)
                            : getString(R.string.video_720_50Hz_desc_unchecked));
                    break;
                default:
                    view.setText("");
            }
        }
    }

    /**
     * Every entry on the screen is cast to CheckBoxPreference, so the XML must contain only check
     * boxes.
     */
    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);

        mAVSettingsMngr = (DeviceAudioVideoSettingsManager)getSystemService("amazon_audio_video");
        mResChanger = new ResolutionChanger(this, mAVSettingsMngr);
        PreferenceScreen videoPreferences = getPreferenceScreen();
        for(int i=0; i < videoPreferences.getPreferenceCount(); i++) {
            CheckBoxPreference pref = ((CheckBoxPreference)videoPreferences.getPreference(i));
            pref.setOnPreferenceChangeListener(mResChanger);
        }
        // Run after the listeners are attached so the initial ticks come from the committed mode
        // and not from user choices.
        setCurrentSettingChecked();
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();

            // The changer counts as registered only once the manager calls back
            // onListenerRegistered; until then selections just play an error sound.
            mAVSettingsMngr.registerHDMIResolutionEventListener(mResChanger);
       }
       catch ( Throwable t )
       {
            UnhandledException.onException ( TAG, t );
       }
    }

    /**
     * Deregisters first so no result reaches the changer after the revert. A resolution applied
     * but not confirmed is rolled back whenever the screen is left, and a request still waiting
     * for its result ends with it.
     */
    @Override
    public void onPause()
    {
         try
         {
            mAVSettingsMngr.deregisterHDMIResolutionEventListener();

            mAVSettingsMngr.revertUncommittedResolution();
            // The confirm dialog's dismiss listener ends a request that has one.
            if (mResChanger.mDialogCountdown == null) {
                mResChanger.mPreference = null;
            }

            super.onPause();
         }
         catch ( Throwable t )
         {
              UnhandledException.onException ( TAG, t );
         }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back is swallowed while a request is pending, so the user cannot leave before the
            // applied mode is confirmed or reverted.
            if(!mResChanger.awaitingResults())
                super.onBackPressed();
        }
        catch ( Throwable t )
        {
            UnhandledException.onException ( TAG, t );
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            // Closing the dialog runs its dismiss listener, which stops the countdown and reverts
            // the uncommitted mode.
            if (mResChanger.mDialogCountdown != null ) {
                mResChanger.mDialogCountdown.cancel();
                mResChanger.mDialogCountdown = null;
            }
            super.onStop();
        }
        catch ( Throwable t )
        {
            Log.e ( TAG, "onStop: unexpected exception", t );
        }
    }

    /**
     * Holds the state of one resolution change at a time. It is also the countdown timer whose
     * ticks relabel the dialog's cancel button.
     */
    private static class ResolutionChanger extends CountDownTimer implements Preference.OnPreferenceChangeListener, DeviceAudioVideoSettingsManager.OnHDMIResolutionEventListener
    {
        /**
         * Set only by onListenerRegistered and never reset here.
         */
        private boolean mIsListenerRegistered = false;

        /**
         * Weak so the long-lived listener does not keep the activity alive; checkActivityReference
         * also treats a finishing activity as gone.
         */
        private final WeakReference<BuellerVideoResolutionActivity> mActivity;
        private final DeviceAudioVideoSettingsManager mAVSettingsMngr;
        /**
         * The box that was checked before the change, whose title is shown as the old mode in the
         * confirm dialog.
         */
        private Preference mSelected;
        private AlertDialog mDialogCountdown;
        /**
         * Non-null exactly while a request is pending; awaitingResults reads it, and the callbacks
         * clear it on every exit path.
         */
        private CheckBoxPreference mPreference;

        public ResolutionChanger(BuellerVideoResolutionActivity activity, DeviceAudioVideoSettingsManager mgr)
        {
            // The timer runs for 20000 ms with 1000 ms ticks, but it starts only when the confirm
            // dialog appears.
            super(CANCEL_TIMEOUT_MSECS, CANCEL_UPDATE_MSECS);
            mActivity = new WeakReference<BuellerVideoResolutionActivity>(activity);
            mAVSettingsMngr = mgr;
        }

        /**
         * Always returns false, so the framework never toggles a box itself; ticks change only
         * through setCurrentSettingChecked or the activity being recreated.
         */
        @Override
        public boolean onPreferenceChange(Preference changedPreference, Object object)
        {
            try
            {
                BuellerVideoResolutionActivity activity = checkActivityReference();

                // Only a currently unchecked box starts a change; selecting the box that is
                // already checked does nothing.
                if (activity != null && !((CheckBoxPreference) changedPreference).isChecked())
                {
                    if(!mIsListenerRegistered)
                    {
                        // Resolution events are not registered yet, so report failure
                        activity.getAudioManager().playErrorSound();
                    }
                    else if (!awaitingResults())
                    {
                        PreferenceScreen parent = activity.getPreferenceScreen();
                        for (int i = 0; i < parent.getPreferenceCount(); i++)
                        {
                            Preference pref = parent.getPreference(i);
                            // Compares exact classes, so subclasses of CheckBoxPreference are
                            // skipped; if several boxes are checked, the last one wins.
                            if( pref.getClass().equals( CheckBoxPreference.class ) &&
                                    ((CheckBoxPreference) pref).isChecked())
                            {
                                mSelected = pref;
                            }
                        }

                        // Set before the async call, so results arriving on any path see a pending
                        // request.
                        mPreference = (CheckBoxPreference) changedPreference;
                        HDMIResolutionMap.SupportedResolutionsEnum res = KEY_TO_RESOLUTION.get(changedPreference.getKey());
                        mAVSettingsMngr.applyNewResolutionAsync(HDMIResolutionMap.giveTriggerIdForSupportedResolution(res));
                    }
                }

            }
            catch ( Throwable t )
            {
                UnhandledException.onException(S_TAG, t);
                // Any failure drops the pending request so later selections are not blocked.
                mPreference = null;
            }
            return false;
        }

        public void onListenerRegistered()
        {
            mIsListenerRegistered = true;
        }

        /**
         * Called by the manager when the new mode could not be applied; unexpected calls with
         * nothing pending are logged and ignored.
         */
        public void onResolutionApplicationError(String reason)
        {
            try
            {
                Activity activity = checkActivityReference();
                if (activity == null) {
                    return;
                }

                if (!awaitingResults())
                {
                    Log.w(S_TAG, "onResolutionApplicationError: ignore unexpected call");
                    return;
                }
                String message = activity.getString( R.string.bueller_resolution_fail_message );
                // The raw failure reason is appended only on builds other than "user".
                if (!Build.TYPE.equals("user") && !TextUtils.isEmpty(reason))
                {
                    message += "\n\nDebug reason: " + reason;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle( R.string.bueller_resolution_fail_title )
                        .setMessage  ( message )
                        .setPositiveButton( R.string.bueller_resolution_fail_ok,  null )
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface paramDialogInterface){
                        // Closing the error dialog in any way reverts whatever mode was left
                        // uncommitted.
                        finishChanging(false);
                    }});
                dialog.show();
            }
            catch ( Throwable t )
            {
                UnhandledException.onException(S_TAG, t);
            }
            finally
            {
                // Runs on every path, so the request ends as soon as the error dialog is shown,
                // not when it closes.
                mPreference = null;
            }
        }

        public boolean awaitingResults()
        {
            return mPreference != null;
        }

        /**
         * true commits the applied mode and closes the screen; false reverts it. Both do nothing
         * when the activity is gone or finishing.
         */
        private void finishChanging(boolean status)
        {
            Activity activity = checkActivityReference();
            if (activity != null) {
                if(status) {
                    mAVSettingsMngr.commitUncommittedResolution();
                    activity.finish();
                }
                else {
                    mAVSettingsMngr.revertUncommittedResolution();
                }
            }
        }

        private BuellerVideoResolutionActivity checkActivityReference()
        {
            BuellerVideoResolutionActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing())
                activity = null;
            return activity;
        }

        /**
         * Shows the confirm dialog for a mode the manager has applied but not yet committed.
         */
        public void onResolutionApplicationSuccess()
        {
            BuellerVideoResolutionActivity activity = checkActivityReference();
            if (activity == null )
            {
                // With no usable activity, the request is dropped unless a confirm dialog is still
                // on screen to end it.
                if( mDialogCountdown == null || !mDialogCountdown.isShowing() )
                    mPreference = null;
                return;
            }
            try
            {
                if (!awaitingResults())
                {
                    Log.w(S_TAG, "onResolutionApplicationSuccess: ignore unexpected call");
                    return;
                }

                mDialogCountdown = new AlertDialog.Builder(activity)
                        .setTitle(R.string.bueller_resolution_change_title)
                        .setMessage(
                                activity.getString( R.string.bueller_resolution_change_message,
                                        mSelected == null ? "" : mSelected.getTitle(),
                                        mPreference.getTitle()))
                        .setPositiveButton(R.string.bueller_resolution_change_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The timer is stopped first so it cannot close the dialog and
                                // revert after the commit.
                                cancel();
                                // Committing finishes the activity before the dismiss below, so
                                // the dismiss listener then finds no usable activity and skips the
                                // revert.
                                finishChanging(true);
                                mPreference = null;
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.bueller_resolution_change_cancel, CANCEL_TIMEOUT_MSECS / 1000),
                        null)
                        .create();
                // The cancel button, a timeout, onTick and onStop all close the dialog, and each
                // of those paths ends here.
                mDialogCountdown.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface paramDialogInterface){
                        BuellerVideoResolutionActivity activity = checkActivityReference();
                        if (activity != null) {
                            cancel();
                            finishChanging(false);
                            mDialogCountdown = null;
                            // The request stays marked for 1000 ms after the revert, so selections
                            // in that window are ignored.
                            activity.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPreference = null;
                                }
                            }, CANCEL_COOLDOWN_MSECS);
                        }
                    }});
                mDialogCountdown.show();
                // button2 is the negative (cancel) button; giving it focus makes the default key
                // press revert rather than commit.
                final TextView viewButton = (TextView) mDialogCountdown.findViewById(android.R.id.button2);
                viewButton.requestFocus();
                // Starts the 20 s countdown only after the dialog is showing, so onTick always has
                // a dialog to relabel.
                start();
            }
            catch ( Throwable t )
            {
                UnhandledException.onException(S_TAG, t);
                // Without the dialog the applied mode cannot be confirmed, so the screen is
                // closed; the finally block then clears the request.
                activity.finish();
            }
            finally
            {
                // A request with no visible dialog can never be confirmed, so it ends here; a
                // showing dialog ends it through its own listeners.
                if( mDialogCountdown == null || !mDialogCountdown.isShowing() )
                    mPreference = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (mDialogCountdown != null)
            {
                BuellerVideoResolutionActivity activity = checkActivityReference();
                if (activity == null)
                {
                    // If the activity is gone, the dialog is closed instead of relabelled.
                    mDialogCountdown.cancel();
                    return;
                }
                TextView viewButton = (TextView) mDialogCountdown.findViewById(android.R.id.button2);
                if(viewButton!=null)
                {
                    // Shows whole seconds left, e.g. 14999 ms remaining gives 14999 / 1000 = 14.
                    viewButton.setText(
                            activity.getString( R.string.bueller_resolution_change_cancel,
                                millisUntilFinished/1000 ));
                }
            }
        }

        @Override
        public void onFinish()
        {
            // On timeout the dialog is closed, and its dismiss listener reverts to the previous
            // mode.
            if(mDialogCountdown != null)
                mDialogCountdown.cancel();
        }
    };


    /**
     * Reads the committed mode, not any pending one. This covers 480p, which has no check box
     * here, and returns "" for a mode with no label.
     */
    public static String getSummary(Context context)
    {
        DeviceAudioVideoSettingsManager avSettingsManager = (DeviceAudioVideoSettingsManager) context.getSystemService("amazon_audio_video");
        ResolutionInfoStruct current = avSettingsManager.getCommittedResolution();
        HDMIResolutionMap.SupportedResolutionsEnum res = HDMIResolutionMap.giveResolutionEnum(current.getResolutionId());
        String string;
        switch(res)
        {
            case Resolution_Auto:
                string = context.getString(R.string.bueller_video_resolution_auto);
                break;
            case Height1080_Width1920_60Hz_Aspect16x9_Progressive:
                string = context.getString(R.string.bueller_video_resolution_1080_60Hz);
                break;
            case Height1080_Width1920_50Hz_Aspect16x9_Progressive:
                string = context.getString(R.string.bueller_video_resolution_1080_50Hz);
                break;
            case Height720_Width1280_60Hz_Aspect16x9_Progressive:
                string = context.getString(R.string.bueller_video_resolution_720_60Hz);
                break;
            case Height720_Width1280_50Hz_Aspect16x9_Progressive:
                string = context.getString(R.string.bueller_video_resolution_720_50Hz);
                break;
            case Height480_Width720_60Hz_Aspect16x9_Progressive:
                string = context.getString(R.string.bueller_video_resolution_480_60Hz);
                break;
            default:
                Log.e(S_TAG, "No string defined for this resolution.");
                string = "";
        }
        return string;
    }

    /**
     * Clears every box and then ticks the committed mode, leaving exactly one checked when a box
     * matches it and none otherwise.
     */
    public void setCurrentSettingChecked() {
        ResolutionInfoStruct current = mAVSettingsMngr.getCommittedResolution();
        HDMIResolutionMap.SupportedResolutionsEnum res = HDMIResolutionMap.giveResolutionEnum(current.getResolutionId());
        PreferenceScreen parent = getPreferenceScreen();
        CheckBoxPreference pref = (CheckBoxPreference)parent.findPreference(RESOLUTION_TO_KEY.get(res));
        for (int i = 0; i < parent.getPreferenceCount(); i++)
        {
            Preference preference = parent.getPreference(i);
            if( preference instanceof CheckBoxPreference )
                ((CheckBoxPreference) preference).setChecked( false );
        }
        if(pref != null)
            pref.setChecked(true);
    }

    /**
     * Returning true reports every click as handled; the checked state is driven only by the
     * change listener.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        return true;
    }
}
