package com.amazon.bueller.settings.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's part of the device's Wi-Fi service, beside what Robolectric's shadow does: a network
 * connected to by its configuration is saved, a saved network can be forgotten, and a connection
 * completes as on the device: the connection info names the network, the connectivity service
 * reports it active, and the network-state and connectivity broadcasts go out. Named in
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
        connected(config.networkId);
    }

    /**
     * Completes what the shadow's connect did (connection info by id, a connected Wi-Fi network
     * made active; connect by id comes here too): the saved network's SSID, then the broadcasts.
     */
    private void connected(int networkId) {
        for (WifiConfiguration config : getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                WifiInfo info = getConnectionInfo();
                ShadowWifiInfo shadowInfo = Shadow.extract(info);
                shadowInfo.setSSID(config.SSID.replaceAll("^\"|\"$", ""));
                shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
                setConnectionInfo(info);
                Context app = RuntimeEnvironment.getApplication();
                ConnectivityManager cm =
                        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                ((ShadowNetworkInfo) Shadow.extract(network)).setExtraInfo(config.SSID);
                app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                        .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
                return;
            }
        }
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
