package com.amazon.bueller.settings.bueller;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * Picker page for the application list. Any click plays the success sound and closes the page.
 */
public final class ApplicationsFilterActivity extends DoublePaneSettingsActivity {
    /**
     * Fixed text, not a resource. It is returned whatever was chosen.
     */
    private static final String sSummary = "All Applications";

    /**
     * Returns the settings preference resource to use for this activity.
     */
    protected int getPrefResourceId() {
        return R.xml.application_sort;
    }

    /**
     * Returns the icon resource id for this activity.
     */
    protected int getTitleIconId() {
        return 0;
    }

    /**
     * Returns the resource id of the title text for this activity.
     */
    protected int getTitleTextId() {
        return R.string.application_sort_title;
    }

    /**
     * Returns the resource id of the details pane layout for this activity.
     */
    protected int getDetailsPaneLayout() {
        return R.layout.simple_text_fragment;
    }

    /**
     * Refreshes the details pane.
     */
    protected void refreshDetailsPane() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lifecycle calls are wrapped so that a throwable is passed to UnhandledException rather than
     * escaping.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a preference in
     * the preference hierarchy rooted at this PreferenceScreen is clicked.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen prefLeaf, Preference pref) {
        // The clicked preference is not read here; every click just closes the page.
        getAudioManager().playSuccessSound();
        finish();
        return true;
    }

    public static String getSummary() {
        return sSummary;
    }
}
