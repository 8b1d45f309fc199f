/*
 * Supplies the remote-specific resource ids and the TYPE_HURLEY device type to the shared
 * controller discovery screen. It keeps the base class's details-pane behavior.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import com.amazon.bueller.settings.R;

public final class BuellerHurleyDiscoveryActivity extends BuellerControllerDiscoveryActivity
{
    @Override
    protected int getDeviceType()
    {
        // Only the single flag with value 1, unlike the gamepad screens, which OR two flags
        // together.
        return Device.TYPE_HURLEY;
    }

    @Override
    protected int getTitleIconId()
    {
        return R.drawable.hurley_35;
    }

    @Override
    protected int getTitleTextId()
    {
        return R.string.pair_hurley_title;
    }

    @Override
    protected int getSearchingTitleId()
    {
        return R.string.pair_searching_hurley;
    }

    @Override
    protected int getSearchTextId()
    {
        return R.string.pair_searching_hurley_message;
    }

    @Override
    protected int getSearchTextFoundId()
    {
        return R.string.pair_searching_hurley_found;
    }

    @Override
    protected int getNoNameTextId()
    {
        return R.string.pair_searching_hurley_no_name;
    }

    @Override
    protected int getPairingMessage()
    {
        return R.string.pair_pairing_hurley;
    }

    @Override
    protected int getCancelPairingTextId()
    {
        return R.string.pair_searching_hurley_cancel;
    }
}
