package com.amazon.bueller.settings.bueller.bluetooth;

/**
 * Interface called when pairing has been completed.
 */
public interface IPairingListener
{
    /**
     * hasPaired tells whether pairing succeeded for the given device.
     */
    void onPairingFinished(boolean hasPaired, Device device);
}
