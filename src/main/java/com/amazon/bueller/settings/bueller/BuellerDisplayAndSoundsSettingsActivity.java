/*
 * Single-pane display-and-sound menu holding a WhisperPlay switch plus audio and video entries
 * whose summaries come from those activities. onCreate sets the switch from
 * WhisperLinkSettingsManager and listens to it; onPreferenceChange writes the new value back.
 * SettingsObserverHelper starts observing in onResume and stops in onPause, reporting to this
 * activity as its listener. onResume recomputes the audio and video summaries each time the screen
 * returns, so they reflect changes made in those screens. Failures in create, pause and resume are
 * passed to UnhandledException and close the activity.
 */
package com.amazon.bueller.settings.bueller;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.whisperplay.SettingsObserverHelper;
import com.amazon.device.settings.SinglePaneSettingsActivity;
import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;

/**
 * A single page settings panel.
 */
public final class BuellerDisplayAndSoundsSettingsActivity extends SinglePaneSettingsActivity
                                                              implements Preference.OnPreferenceChangeListener,
                                                              SettingsObserverHelper.SettingsObserverListener {

    /** String used for all logging. */
    private static final String TAG = BuellerDisplayAndSoundsSettingsActivity.class.getSimpleName().substring(0,23);

    /** Observes changes to Sounds and Display settings. */
    private SettingsObserverHelper mSettingsObserverHelper;

    /** Manages WhisperPlay settings. */
    private WhisperLinkSettingsManager mSettingsMgr;

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_display_and_sounds_settings;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper gets this activity as its listener; its start and stop calls in onResume and
        // onPause take the content resolver.
        mSettingsObserverHelper = new SettingsObserverHelper(this);
        mSettingsMgr = new WhisperLinkSettingsManager(this);

        try {
            SwitchPreference publicActPref =
                    (SwitchPreference) findPreference(getString(R.string.whisperplay_settings_key));
            publicActPref.setOnPreferenceChangeListener(this);
            // If the key is missing, findPreference returns null and the next call throws. The
            // catch then reports the error and finishes.
            publicActPref.setChecked(mSettingsMgr.isActivityPublic());
        } catch (final Throwable e) {
            UnhandledException.onException(TAG, e);
            finish();
        }
    }

    @Override
    public void onSettingsChange() {
    }

    @Override
    protected void onPause() {
        try {
            // Observation stops before super.onPause, mirroring onResume, where it starts after
            // super.onResume.
            mSettingsObserverHelper.onPause(getContentResolver());
            super.onPause();
        } catch (final Throwable e) {
            UnhandledException.onException(TAG, e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            mSettingsObserverHelper.onResume(getContentResolver());
            onSettingsChange();

            final Preference prefAudio = getPreferenceScreen().findPreference(getString(R.string.audio_settings_key));
            // The audio entry is not null-checked, so a missing audio entry throws and closes the
            // activity. A missing video entry is skipped in updateVideoSummary.
            prefAudio.setSummary(BuellerAudioSettingsActivity.getSummaryStringResourceId(this));
            updateVideoSummary();
        } catch (final Throwable e) {
            UnhandledException.onException(TAG, e);
            finish();
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (getString(R.string.whisperplay_settings_key).equals(preference.getKey())) {
            // The switch delivers a Boolean. Returning true below lets it keep the new state.
            mSettingsMgr.setActivityPublic((Boolean)newValue);
        }
        super.onPreferenceChange(preference, newValue);
        return true;
    }

    /**
     * Updates the Video Summary with the video settings summary.
     */
    private void updateVideoSummary() {
        final Preference prefVideo = getPreferenceScreen().findPreference(getString(R.string.video_settings_key));
        if (prefVideo != null) {
            prefVideo.setSummary(BuellerVideoSettingsActivity.getSummary(this));
        }
    }

}
