/*
 * Supplies the remote-specific values for the shared controller settings screen: the TYPE_HURLEY
 * type, the preference XML and the string resource ids. It also builds per-device titles from a
 * format string loaded in onCreate, the same one the gamepad settings screen uses.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.os.Bundle;

import com.amazon.bueller.settings.R;

public final class BuellerHurleySettingsActivity extends BuellerControllerSettingsActivity
{
    private String mFormat;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before getTitle is called; while mFormat is null, String.format would get a
        // null format.
        mFormat = getString(R.string.hurley_count_title);
    }

    @Override
    protected int getPairDescriptionResId()
    {
        return R.string.pair_hurley_description;
    }

    @Override
    protected int getDeviceType()
    {
        return Device.TYPE_HURLEY;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.remote_control_settings_title;
    }

    @Override
    protected int getUpdateStringResId()
    {
        return R.string.remote_update_hurley;
    }

    @Override
    protected int getUnpairResId()
    {
        return R.string.unpair_hurley;
    }

    @Override
    protected int getUnpairActionResId()
    {
        return R.string.remote_unpair_hurley_confirmation;
    }

    @Override
    protected int getUnpairDeniedResId()
    {
        return R.string.unpair_denied_hurley;
    }

    @Override
    protected int getPrefResourceId()
    {
        return R.xml.bueller_controllers_hurley_settings;
    }

    @Override
    protected String getTitle(Device device, int current, int total)
    {
        // Current 1 of total 1 gives just the name; any other pair, such as 3 of 4, gives
        // format(name, 3).
        return ((current == 1) && (total == 1)) ? device.name : String.format(mFormat, device.name, current);
    }
}
