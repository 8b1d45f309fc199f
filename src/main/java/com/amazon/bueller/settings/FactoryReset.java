package com.amazon.bueller.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

/**
 * This class is responsible for resetting external BT controllers to factory settings (un-pair all
 * controllers).
 * This class uses the controller content provider to un-pair(delete) all paired BT controllers.
 */
public class FactoryReset
{
    private final String TAG = FactoryReset.class.getSimpleName();

    /**
     * Base URI of the controller content provider.
     */
    private static final String BASE_URI = "content://com.amazon.device.controller.provider/device";

    // Query parameters
    private static final String QUERY_NO_WAIT = "no_wait";
    private static final String QUERY_WIPE = "wipe";

    /**
     * This method resets the external BT controllers to factory settings (un-pair all controllers).
     * It asks the controller content provider to wipe every bonded device.
     * @param contentResolver {@link ContentResolver}
     * @return -1 if the operation failed, 0 when the operation succeeded
     */
    public int sendResetCmdToExControllers(ContentResolver contentResolver) {

        int retCode = -1;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Log.w(TAG, "BT Adapter not found");
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Found BT Adapter");
            if (!btAdapter.isEnabled()) {
                Log.w(TAG, "BT Adapter is not enabled");
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "BT Adapter mac address: " + Utils.maskMACAddress(btAdapter.getAddress()));
                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                // A null or empty bonded set is treated as nothing to wipe.
                if (pairedDevices == null || pairedDevices.size() == 0) {
                    Log.w(TAG, "No device paired");
                    retCode = 0;
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                        Log.d(TAG, "Number of paired devices: " + pairedDevices.size());
                    for(BluetoothDevice bd : pairedDevices) {
                        // Example: address 00:11:22:33:44:55 gives
                        // ".../device?wipe=true&no_wait=true&address=00%3A11%3A22%3A33%3A44%3A55",
                        // with the colons percent-encoded.
                        Uri wipeUri = Uri.parse(BASE_URI).buildUpon()
                                .appendQueryParameter(QUERY_WIPE, "true")
                                .appendQueryParameter(QUERY_NO_WAIT, "true")
                                .appendQueryParameter("address", bd.getAddress())
                                .build();
                        // The returned row count is not used. Every device gets a request, and 0
                        // is returned once the loop ends.
                        contentResolver.delete(wipeUri, null, null);
                    }
                    retCode = 0;
                }
            }
        }
        return retCode;
    }

}
