package com.amazon.bueller.settings.host;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part of the device's Wi-Fi service, beside what Robolectric's shadow does: a network
 * connected to by its configuration is saved, and a saved network can be forgotten. Named in
 * robolectric.properties.
 */
@Implements(WifiManager.class)
public class DeviceWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
        if (config.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
            config.networkId = addNetwork(config);
        }
        super.connect(config, listener);
    }

    @Implementation
    protected void forget(int networkId, WifiManager.ActionListener listener) {
        boolean removed = removeNetwork(networkId);
        if (listener != null) {
            if (removed) {
                listener.onSuccess();
            } else {
                listener.onFailure(0);
            }
        }
    }
}
