/*
 * Shows the video settings menu with resolution and overscan entries. It describes the focused
 * entry in the side pane and refreshes both entries' summaries on resume. The summary text for
 * each entry comes from the resolution and overscan screens' own static getSummary methods. Those
 * same two texts are also combined into one line for a parent menu.
 */
package com.amazon.bueller.settings.bueller;

import android.content.Context;
import android.preference.Preference;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

public final class BuellerVideoSettingsActivity
        extends DoublePaneSettingsActivity
{
    private static final String S_TAG = BuellerVideoSettingsActivity.class.getSimpleName().
            substring(0, 23);

    /**
     * The constant order must match the order of entries in the preference XML, because list
     * positions are turned into ordinals.
     */
    private static enum Option
    {
        RESOLUTION             (R.string.bueller_video_resolution_desc)
        ,OVERSCAN              (R.string.bueller_video_overscan_desc)
        ;

        public final int mLabel;

        Option(int label)
        {
            this.mLabel = label;
        }

        public String getLabel( Context context )
        {
            return context.getString( mLabel );
        }

        /**
         * Maps a list position to an option, throwing for anything outside 0..1.
         */
        public static Option valueOf(int ordinal)
        {
            if (ordinal < 0 || ordinal >= values().length) {
                Log.e(S_TAG, "Option.valueOf: unrecognized ordinal: " + ordinal);
                throw new IllegalArgumentException();
            }
            return Option.values()[ordinal];
        }
    }

    @Override
    protected int getPrefResourceId()
    {
        return R.xml.bueller_video_settings;
    }

    @Override
    protected int getTitleIconId()
    {
        return R.drawable.system_35;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.bueller_video_settings_title;
    }

    @Override
    protected int getDetailsPaneLayout()
    {
        return R.layout.video_pane;
    }

    @Override
    protected void refreshDetailsPane()
    {
        try
        {
            // Header rows are subtracted, e.g. position 2 with one header gives index 1, which is
            // OVERSCAN.
            int index = getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount();
            if( index >= 0 && index < Option.values().length)
            {
                TextView view = (TextView)findViewById(R.id.video_desc);
                view.setText( Option.valueOf(index).getLabel(this) );
            }
       }
       catch ( Throwable t )
       {
            UnhandledException.onException ( TAG, t );
       }
    }

    @Override
    public void onResume()
    {
        try
        {
            // Summaries are refreshed on every resume so they show changes committed in the
            // sub-screens.
            super.onResume();

            updateVideoSummary();
            updateOverscanSummary();
        }
        catch ( Throwable t )
        {
            Log.e ( TAG, "onResume: unexpected exception", t );
        }
    }

    private void updateVideoSummary()
    {
        Preference prefVideo = getPreferenceScreen().findPreference(getString(R.string.video_resolution_key));
        if (prefVideo != null) {
            prefVideo.setSummary(BuellerVideoResolutionActivity.getSummary(this));
        }
    }

    private void updateOverscanSummary()
    {
        Preference prefOverscan = getPreferenceScreen().findPreference(getString(R.string.video_overscan_key));
        if (prefOverscan != null) {
            prefOverscan.setSummary(BuellerVideoOverscanActivity.getSummary(this));
        }
    }

    /**
     * Combines the resolution and overscan summaries into one formatted string, returning "" for a
     * null context.
     */
    public static String getSummary(Context context)
    {
        String summary = "";
        if (context != null) {
            String resolutionSummary = BuellerVideoResolutionActivity.getSummary(context);
            String overscanSummary = BuellerVideoOverscanActivity.getSummary(context);
            summary = context.getString(R.string.bueller_video_settings_summary,
                    resolutionSummary,
                    overscanSummary);
        }
        return summary;
    }

}
