/*
 * Fills a settings screen with one non-persistent check box per timezone element of
 * R.xml.timezones, checks and selects the row of the current default zone, and shows the current
 * time in the selected zone in the details pane. Choosing a row sets it through AlarmManager as
 * the system time zone, leaves only that row checked, plays the success sound and closes the
 * screen.
 */
package com.amazon.bueller.settings.bueller;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import org.xmlpull.v1.XmlPullParser;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Lists the time zones of R.xml.timezones, one check box each, and sets the one chosen as the
 * system's time zone. Reached by the action com.amazon.device.settings.action.TIME_ZONE.
 */
public final class BuellerTimeZoneSettingsActivity extends DoublePaneSettingsActivity {
    /**
     * Entries are read as timezone elements whose id attribute is the zone id and whose text is
     * the row title.
     */
    private static final String XML_TAG_TIMEZONE = "timezone";
    private static final String XML_ATTR_ID = "id";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate loads the preference resource and may already post a selection from
        // the intent's extras; the selection posted below is queued after it.
        super.onCreate(savedInstanceState);
        try {
            // Any failure while building the list is only logged, so the screen still opens with
            // the rows added so far.
            addTimeZones();
            setInitialSelection(TimeZone.getDefault().getID(), false);
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /** Adds a check box per zone of R.xml.timezones; the current zone's is checked. */
    private void addTimeZones() throws Exception {
        // Read once so every row is compared with the same id.
        final String current = TimeZone.getDefault().getID();
        final PreferenceScreen screen = getPreferenceScreen();
        final XmlResourceParser parser = getResources().getXml(R.xml.timezones);
        try {
            // nextText leaves the parser on the element's end tag, so the loop's next() moves on
            // to whatever follows it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && XML_TAG_TIMEZONE.equals(parser.getName())) {
                    final String id = parser.getAttributeValue(null, XML_ATTR_ID);
                    final CheckBoxPreference zone = new CheckBoxPreference(this);
                    zone.setKey(id);
                    zone.setTitle(parser.nextText());
                    // Not persisted: the checked state lives only on screen, and the system time
                    // zone is the lasting record.
                    zone.setPersistent(false);
                    // The order is the count of rows already on the screen, so rows keep the
                    // file's order after those from the preference resource.
                    zone.setOrder(screen.getPreferenceCount());
                    zone.setChecked(id.equals(current));
                    // Registers this activity as change listener; the base class only wires
                    // preferences that come from the XML resource.
                    onPreferenceAdded(zone);
                    screen.addPreference(zone);
                }
            }
        } finally {
            // Closed in finally so the parser is released even when parsing throws.
            parser.close();
        }
    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_time_zone_settings;
    }

    @Override
    protected int getTitleIconId() {
        return R.drawable.system_35;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.bueller_time_zone_settings;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.time_zone_details_pane;
    }

    /** Shows the time now in the selected zone. */
    @Override
    protected void refreshDetailsPane() {
        // With no row selected, the pane keeps its earlier text.
        final Preference pref = getSelectedPreference();
        if (pref != null) {
            final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            // The row's key is the zone id, so the short time is formatted in that zone, e.g. a
            // row for a zone two hours ahead shows a time two hours later.
            format.setTimeZone(TimeZone.getTimeZone(pref.getKey()));
            ((TextView) findViewById(android.R.id.text1)).setText(
                    getString(R.string.time_zone, pref.getTitle(), format.format(new Date())));
        }
    }

    /** Sets the zone checked as the system's and closes; a zone cannot be unchecked. */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // newValue is the check box's new state; returning false on an uncheck keeps the row
        // checked.
        if (!(Boolean) newValue) {
            return false;
        }
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setTimeZone(preference.getKey());
        final PreferenceScreen screen = getPreferenceScreen();
        // Every preference on the screen is cast to CheckBoxPreference, so the screen must hold
        // only check boxes; all but the chosen one end unchecked.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            ((CheckBoxPreference) screen.getPreference(i)).setChecked(screen.getPreference(i) == preference);
        }
        getAudioManager().playSuccessSound();
        finish();
        // Returning true also lets the check box store its own new checked state.
        return true;
    }
}
