/*
 * Lists languages as CheckBoxPreferences whose keys are locale codes such as "de" or "pt_BR", and
 * switches the system locale when one is checked. getPrefResourceId picks the preference XML,
 * using a per-language variant named by the intent URI's "lang" parameter when one is given.
 * onResume checks every box whose key is a prefix of the current default locale.
 * onPreferenceChange pushes the new locale into the global configuration through the activity
 * manager, notifies backup, and unchecks the other boxes. Entries that carry an intent are not
 * handled here, and non-checkbox entries go to the base class.
 */
package com.amazon.bueller.settings.bueller;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.util.Locale;

/**
 * Language selector settings activity.
 */
public final class BuellerLanguageSettingsActivity extends DoublePaneSettingsActivity {
    /** Intent data URI query parameter that selects a language-specific settings XML resource. */
    public static final String URI_PARAM_LOCALE_LANGUAGE = "lang";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (final Throwable t) {
            Log.e(TAG, "onCreate: unexpected exception", t);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (final Throwable t) {
            Log.e(TAG, "onStart: unexpected exception", t);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (final Throwable t) {
            Log.e(TAG, "onStart: unexpected exception", t);
        }

        // Locale.toString gives codes like "en_US". Matching is by prefix, so boxes keyed "en" and
        // "en_US" would both be checked.
        final String localeCode = Locale.getDefault().toString();
        final PreferenceScreen prefs = getPreferenceScreen();
        for (int i = prefs.getPreferenceCount(); --i >= 0; ) {
            final Preference pref = prefs.getPreference(i);
            if (pref instanceof CheckBoxPreference) {
                final boolean checked = localeCode.startsWith(pref.getKey());
                ((CheckBoxPreference)pref).setChecked(checked);
            }
        }
    }

    @Override
    protected int getPrefResourceId() {
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        // For example, data ending in ?lang=fr looks up the XML resource
        // bueller_language_settings_fr in the package of the intent's component, and getIdentifier
        // returns 0 if it does not exist. No data or no parameter falls back to the default list.
        final String lang = data == null ? null : data.getQueryParameter(URI_PARAM_LOCALE_LANGUAGE);
        return (lang == null)
        ? R.xml.bueller_language_settings
        : getResources().getIdentifier("bueller_language_settings_" + lang, "xml",
                                       intent.getComponent().getPackageName());

    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.bueller_language_settings;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.simple_text_fragment;
    }

    @Override
    protected void refreshDetailsPane() {
        final Preference preference = getSelectedPreference();
        if(preference != null)
        {
            final TextView view = (TextView)findViewById(android.R.id.text1);
            // Formats the detail string with the selected entry's title.
            view.setText(getString(R.string.language_detail_text,getSelectedPreference().getTitle()));
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        boolean handled = false;
        if (preference instanceof CheckBoxPreference) {
            // Only checking an entry that has no intent changes the locale. Unchecking returns
            // false, so the box stays checked.
            if ((Boolean)newValue && preference.getIntent() == null) {
                final String localeCode = preference.getKey();
                final Locale newLocale = getLocale(localeCode);
                if (newLocale != null) {
                    final IActivityManager am = ActivityManagerNative.getDefault();
                    try {
                        // Reads the current global configuration and changes only its locale, so
                        // other configuration fields are written back unchanged.
                        final Configuration config = am.getConfiguration();

                        // Will set userSetLocale to indicate this isn't some passing default - the user
                        // wants this remembered
                        config.setLocale(newLocale);

                        am.updateConfiguration(config);
                        // Tells the backup service that settings-provider data changed, so the new
                        // locale is included in the next backup.
                        BackupManager.dataChanged("com.android.providers.settings");
                    } catch (final RemoteException e) {
                        Log.w(TAG, "Couldn't update Locale", e);
                        // On failure returns false, leaving the box unchecked and the other boxes
                        // untouched.
                        return handled;
                    }
                    final PreferenceScreen prefs = getPreferenceScreen();
                    for (int i = prefs.getPreferenceCount(); --i >= 0; ) {
                        final Preference pref = prefs.getPreference(i);
                        if (pref instanceof CheckBoxPreference) {
                            final CheckBoxPreference checkbox = (CheckBoxPreference)pref;
                            // Reference comparison spares the box that was clicked. Returning true
                            // then lets it become checked.
                            if (checkbox != preference) {
                                checkbox.setChecked(false);
                            }
                        }
                    }

                    handled = true;
                } else {
                    Log.w(TAG, "Couldn't find Locale object for " + localeCode);
                }
            }
        } else {
            handled = super.onPreferenceChange(preference, newValue);
        }
        return handled;
    }

    private Locale getLocale(final String localeCode) {
        // "pt_BR" gives language "pt" and country "BR", and "de" gives a language-only locale. Any
        // third part after another underscore is ignored.
        final String[] langAndCountry = localeCode.split("_");
        final String language = langAndCountry[0];
        return (langAndCountry.length > 1) ? new Locale(language, langAndCountry[1]) : new Locale(language);
    }
}
