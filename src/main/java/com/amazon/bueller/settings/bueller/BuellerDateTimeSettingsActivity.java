/*
 * Shows a date/time settings list with a details pane for each entry, and writes the 24-hour
 * choice to the system TIME_12_24 setting. onCreate fills a two-slot array of detail views indexed
 * by list position and appends a time-zone navigation entry. refreshDetailsPane swaps the visible
 * view when the selection moves. While the time-zone pane is shown, mAutoRefresh redraws the zone,
 * date and time every second on the main handler, and keeps reposting itself until the activity is
 * inactive or another pane is chosen. The shared-preference listener is registered in onResume and
 * removed in onPause, so the 24-hour switch reaches system settings only while the activity is in
 * the foreground.
 */
package com.amazon.bueller.settings.bueller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity for date/time settings.
 */
public class BuellerDateTimeSettingsActivity extends DoublePaneSettingsActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * onSharedPreferenceChanged compares changed keys against this string exactly, so a different
     * key in the preference XML would never reach set24Hour.
     */
    private static final String KEY_24_HOUR = "24hr Time Switch";

    /**
     * The two indices below are list positions with header views already subtracted, and they are
     * also the slots in mDetailPanes.
     */
    private static final int NUMBER_OF_PREFERENCES = 2;
    private static final int TWENTY_FOUR_HOUR_INDEX = 0;
    private static final int TIME_ZONE_INDEX = 1;

    // The values for 12- and 24-hour formats that identify them in Settings.System.TIME_12_24
    public static final int HOURS_12 = 12;
    public static final int HOURS_24 = 24;

    /**
     * Index of the visible details view in mDetailPanes. mAutoRefresh also checks it to decide
     * whether to keep ticking.
     */
    private int mCurrentDetails;
    private View[] mDetailPanes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addPreference below appends to the end of the screen, so the time-zone entry follows the
        // XML entries; slot TIME_ZONE_INDEX assumes it ends up at position 1.
        mDetailPanes = new View[NUMBER_OF_PREFERENCES];
        mDetailPanes[TWENTY_FOUR_HOUR_INDEX] = findViewById(R.id.twenty_four_hour_details);
        mDetailPanes[TIME_ZONE_INDEX] = findViewById(R.id.time_zone_details);
        // default is 24-hour settings
        mCurrentDetails = TWENTY_FOUR_HOUR_INDEX;

        // add navigation preference for time zone section
        PreferenceScreen root = getPreferenceScreen();
        root.addPreference(generateTimeZonePreference());
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Paired with the unregister call in onPause. Errors in either are handed to
            // UnhandledException instead of crashing the activity.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Re-running the refresh on resume restarts the one-second ticker if the time-zone
            // pane was selected when the activity paused.
            refreshDetailsPane();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /* (non-Javadoc)
     * @see com.amazon.device.settings.DoublePaneSettingsActivity#getTitleIconId()
     */
    @Override
    protected int getTitleIconId() {
        return R.drawable.system_35;
    }

    /* (non-Javadoc)
     * @see com.amazon.device.settings.DoublePaneSettingsActivity#getTitleTextId()
     */
    @Override
    protected int getTitleTextId() {
        return R.string.bueller_date_time_settings;
    }

    /* (non-Javadoc)
     * @see com.amazon.device.settings.DoublePaneSettingsActivity#getDetailsPaneLayout()
     */
    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.date_time_details_pane;
    }

    /* (non-Javadoc)
     * @see com.amazon.device.settings.DoublePaneSettingsActivity#refreshDetailsPane()
     */
    @Override
    protected void refreshDetailsPane() {
        // With no selection, getSelectedItemPosition returns -1, so the index is negative and the
        // else branch logs. For example, row 2 with one header gives index 1, which shows the
        // time-zone pane.
        int index = getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount();
        if(index >= TWENTY_FOUR_HOUR_INDEX && index < mDetailPanes.length) {
            mDetailPanes[mCurrentDetails].setVisibility(View.GONE);
            mCurrentDetails = index;
            mDetailPanes[mCurrentDetails].setVisibility(View.VISIBLE);
            // Drops any pending tick before a new one may start, so reselecting the time-zone
            // entry does not stack two chains that each repost every second.
            getMainHandler().removeCallbacks(mAutoRefresh);
            if (mCurrentDetails == TIME_ZONE_INDEX) {
                // Runs at once to draw the pane immediately; the run itself schedules the next
                // tick.
                mAutoRefresh.run();
            }
        } else {
            Log.e(TAG, "refreshDetailsPane: selection out of range " + index);
        }
    }

    private void refreshAutoTimeZonePane() {
        TextView timeZoneText = (TextView) findViewById(R.id.date_time_details_time_zone_text);
        TextView dateText = (TextView) findViewById(R.id.date_time_details_date_text);
        TextView timeText = (TextView) findViewById(R.id.date_time_details_time_text);

        // A single instant feeds the daylight check, the date text and the time text, so all three
        // agree.
        Date now = Calendar.getInstance().getTime();
        // The daylight flag chooses the zone's summer name over its standard name while daylight
        // time is in effect at that instant.
        boolean daylight = TimeZone.getDefault().inDaylightTime(now);
        timeZoneText.setText(TimeZone.getDefault().getDisplayName(daylight, TimeZone.LONG,
                Locale.getDefault()));

        DateFormat df = DateFormat.getDateInstance();
        DateFormat dfTime = DateFormat.getTimeInstance();
        // If TIME_12_24 is unset, the default of 12 applies. Only an exact 24 switches to the
        // resource pattern; any other value keeps the locale's default time format.
        if (Settings.System.getInt(getContentResolver(), Settings.System.TIME_12_24,
                HOURS_12) == HOURS_24) {
            // Use different format for 24-hour time
            dfTime = new SimpleDateFormat(getString(R.string.time_format_standalone),
                    Locale.getDefault());
        }

        dateText.setText(df.format(now));
        timeText.setText(dfTime.format(now));
    }

    /**
     * Self-reposting one-second ticker. Once isActive() is false or another pane is selected, the
     * check fails, nothing is reposted, and the chain ends.
     */
    private final Runnable mAutoRefresh = new Runnable() {
        @Override
        public void run() {
            try {
                if (isActive() && mCurrentDetails == TIME_ZONE_INDEX) {
                    refreshAutoTimeZonePane();
                    getMainHandler().postDelayed(this, 1000);
                }
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
        }
    };

    /* (non-Javadoc)
     * @see com.amazon.device.settings.SinglePaneSettingsActivity#getPrefResourceId()
     */
    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_date_time_settings;
    }

    /**
     * @return A preference used for navigation to time zone settings.
     */
    private Preference generateTimeZonePreference() {
        Preference timeZonePreference = new Preference(this);
        timeZonePreference.setTitle(getResources().getString(R.string.time_zone_title));
        // The framework launches this intent when the entry is clicked, so no click handler is
        // needed here.
        timeZonePreference.setIntent(new Intent("com.amazon.device.settings.action.TIME_ZONE"));
        onPreferenceAdded(timeZonePreference);
        return timeZonePreference;
    }

    private void set24Hour(boolean value) {
        // true stores 24 and false stores 12, the same values refreshAutoTimeZonePane reads back.
        Settings.System.putInt(getContentResolver(), Settings.System.TIME_12_24,
                value ? HOURS_24 : HOURS_12);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (KEY_24_HOUR.equals(key)) {
            // A missing value reads as false, which stores 12-hour.
            set24Hour(sharedPreferences.getBoolean(key, false));
        }
    }
}
