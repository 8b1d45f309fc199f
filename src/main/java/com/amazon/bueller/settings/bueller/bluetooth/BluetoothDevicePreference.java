/*
 * A list preference that carries a Device and can test whether a given hash identifies it.
 * isDevice splits an eight-character vendor/product id, builds a string that includes the device
 * address, and compares that string's SHA-1 hex digest with the hash.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class BluetoothDevicePreference extends Preference {

    private static final String TAG = BluetoothDevicePreference.class.getSimpleName();

    /**
     * vidpid must be exactly this long: the first four characters form the vendor part and the
     * last four the product part.
     */
    private static final int VIDPID_LENGTH = 8;
    private static final int VID_START = 0;
    private static final int VID_END = 4;
    private static final int PID_START = 4;
    private static final int PID_END = 8;

    private Device mDevice = null;

    public BluetoothDevicePreference(Context context) {
        super(context);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    /**
     * Requires setDevice to have been called first. For example, vidpid 12345678 gives the string
     * :1234:5678:uniqueId: followed by the address; any other length returns false without
     * hashing.
     */
    public boolean isDevice(String hash, String vidpid) {

        boolean result = false;
        if (vidpid.length() == VIDPID_LENGTH) {
            String vid = vidpid.substring(VID_START, VID_END);
            String pid = vidpid.substring(PID_START, PID_END);
            // Inserting into string a ':' character against each value
            String mySha1 = sha1(String.format(":%s:%s:uniqueId:%s", vid, pid, mDevice.address));

            // sha1 yields lowercase hex, so the hash is lowercased before comparing, which makes
            // the match case-insensitive.
            result = mySha1.equals(hash.toLowerCase(java.util.Locale.getDefault()));
        }

        return result;
    }

    private String sha1(String linePlustMac) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // getBytes encodes with the platform default charset.
            byte[] digest = md.digest(linePlustMac.getBytes());
            String sha1Str = "";
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
                // leave a zero-padded pair: 0x0A gives 266, then 10a, then 0a; -1 gives 511, then
                // 1ff, then ff. A 20-byte digest becomes 40 characters.
                sha1Str += Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
            }
            result = sha1Str.toLowerCase(Locale.getDefault());
        } catch (NoSuchAlgorithmException nsae) {
            Log.wtf(TAG, "Device does not have a SHA1 digest?!");
        }
        return result;
    }
}
