/*
 * Supplies the gamepad-specific values for the shared controller settings screen: the type mask,
 * the preference XML and the string resource ids. It also builds each device's title. onCreate
 * loads the title format string that getTitle later fills in.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.os.Bundle;

import com.amazon.bueller.settings.R;

public final class BuellerGamepadSettingsActivity extends BuellerControllerSettingsActivity
{
    private String mFormat;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Loaded after super.onCreate; until then mFormat is null, and getTitle would pass a null
        // format to String.format.
        mFormat = getString(R.string.hurley_count_title);
    }

    @Override
    protected int getPairDescriptionResId()
    {
        return R.string.pair_thunder_description;

    }

    @Override
    protected int getDeviceType()
    {
        // Same mask as the discovery screen, 1073741824 | 2, so gamepad and thunder devices are
        // both listed.
        return Device.TYPE_GAMEPAD | Device.TYPE_THUNDER;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.bluetooth_controllers_settings_title;
    }

    @Override
    protected int getUpdateStringResId()
    {
        return R.string.remote_update_thunder;
    }

    @Override
    protected int getUnpairResId()
    {
        return R.string.unpair_thunder;
    }

    @Override
    protected int getUnpairActionResId()
    {
        return R.string.remote_unpair_thunder_confirmation;
    }

    @Override
    protected int getUnpairDeniedResId()
    {
        return R.string.unpair_denied_gamepad;
    }

    @Override
    protected int getPrefResourceId()
    {
        return R.xml.bueller_controllers_gamepads_settings;
    }

    @Override
    protected String getTitle(Device device, int current, int total)
    {
        // Only a lone device gets its plain name. Any other case fills the format with the name
        // and its 1-based position, for example current 2 and total 3 give format(name, 2), and so
        // does current 1 with total 2.
        return ((current == 1) && (total == 1)) ? device.name : String.format(mFormat, device.name, current);
    }
}
