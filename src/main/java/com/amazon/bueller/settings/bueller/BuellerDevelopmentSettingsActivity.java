/*
 * Developer settings screen with one switch mirrored to the global ADB_ENABLED setting. onCreate
 * loads the current value into the switch and registers this activity as its change listener.
 * onPreferenceChange writes 1 or 0 back before delegating to the base class. The details pane
 * shows a fixed summary string.
 */
package com.amazon.bueller.settings.bueller;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * Developer settings activity with a toggle for ADB.
 */
public final class BuellerDevelopmentSettingsActivity extends DoublePaneSettingsActivity
                                                      implements Preference.OnPreferenceChangeListener {

    /** String used for all logging. */
    private static final String TAG = BuellerDevelopmentSettingsActivity.class.getSimpleName().substring(0,23);

    /** Text View in Details pane. */
    private TextView mDetailsPaneText;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleIconId() {
        return R.drawable.system_35;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleTextId() {
        return R.string.development_settings_title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.simple_text_fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshDetailsPane() {
        // mDetailsPaneText is assigned only at the end of onCreate, so any earlier call does
        // nothing.
        if (mDetailsPaneText != null) {
            mDetailsPaneText.setText(R.string.enable_adb_summary);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reflect the current ADB setting in the toggle.
        try {
            // A missing preference or a different type throws here. The catch then logs and
            // finishes, rather than leaving a switch that does not reflect the real setting.
            final SwitchPreference enableAdb =
                    (SwitchPreference) findPreference(getString(R.string.enable_adb_key));
            enableAdb.setOnPreferenceChangeListener(this);

            // Any non-zero value counts as enabled; a missing setting defaults to 0, shown as off.
            enableAdb.setChecked(Settings.Global.getInt(getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) != 0);
        } catch (final Throwable e) {
            Log.e(TAG, "Unable to configure preference.", e);
            finish();
        }

        mDetailsPaneText = (TextView)findViewById(android.R.id.text1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_developer_settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (getString(R.string.enable_adb_key).equals(preference.getKey())) {
            // The switch delivers a Boolean. Returning true below lets the switch keep the new
            // state.
            Settings.Global.putInt(getContentResolver(), Settings.Global.ADB_ENABLED,
                                    (Boolean)newValue ? 1 : 0);
        }
        super.onPreferenceChange(preference, newValue);
        return true;
    }
}
