/*
 * Supplies the gamepad-specific values for the shared controller discovery screen: the device type
 * mask, the title icon and the string resource ids. It also overrides refreshDetailsPane so the
 * details pane shows instructions until devices are found. After that it shows a found or cancel
 * message, chosen by what is currently selected.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.preference.Preference;

import com.amazon.bueller.settings.R;

public final class BuellerGamepadDiscoveryActivity extends BuellerControllerDiscoveryActivity
{
    @Override
    protected int getDeviceType()
    {
        // The type flags are combined with OR: 1073741824 | 2 = 1073741826, so the mask covers
        // both gamepad and thunder devices.
        return Device.TYPE_GAMEPAD | Device.TYPE_THUNDER;
    }

    @Override
    protected int getTitleIconId()
    {
        return R.drawable.hurley_35;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.pair_thunder_title;
    }

    @Override
    protected int getSearchingTitleId()
    {
        return R.string.pair_searching_thunder;
    }

    @Override
    protected int getSearchTextId()
    {
        // Returns 0 instead of a resource id, so this screen has no search text of its own.
        return 0;
    }

    @Override
    protected int getSearchTextFoundId()
    {
        return R.string.pair_searching_thunder_found;
    }

    @Override
    protected int getNoNameTextId()
    {
        return R.string.pair_searching_thunder_no_name;
    }

    @Override
    protected int getCancelPairingTextId()
    {
        return R.string.pair_searching_thunder_cancel;
    }

    @Override
    protected int getPairingMessage()
    {
        return R.string.pair_pairing_thunder;
    }

    @Override
    protected void refreshDetailsPane()
    {
        mProgressFragment.setTitle(getSearchingTitleId());

        // With no devices found, the instruction array is shown in place of a single description
        // string.
        if (mDevicesFound)
        {
            final Preference sel = getSelectedPreference();
            // instanceof is also false for a null selection, so with nothing selected the
            // cancel-pairing text is shown rather than the found text.
            final boolean notSelected = !(sel instanceof BluetoothDevicePreference);
            mProgressFragment.setDescription(notSelected ? getCancelPairingTextId() : getSearchTextFoundId());
        }
        else
        {
            mProgressFragment.setDescriptionArray(R.array.gamepad_instructions);
        }
    }
}
