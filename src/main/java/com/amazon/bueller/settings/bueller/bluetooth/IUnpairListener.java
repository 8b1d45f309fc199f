package com.amazon.bueller.settings.bueller.bluetooth;

/**
 * Interface called when unpairing was successful or has been canceled.
 */
public interface IUnpairListener
{
    void onUnpairSuccess();

    /**
     * Called from cancel() even if no unpair attempt was running.
     */
    void onUnpairCanceled();
}
