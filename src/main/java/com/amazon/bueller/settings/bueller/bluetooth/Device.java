/*
 * Holds one immutable device record read from a cursor row by fixed column positions. COLUMN_NAMES
 * lists the column names indexed by those same positions, so it matches the constructor's reads
 * only if the cursor's columns come in that order. The TYPE constants are separate bits that the
 * activities combine with OR into type masks. isUpdateable and toString derive their results only
 * from the fields read at construction.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.database.Cursor;

import com.amazon.bueller.settings.Utils;

/**
 * Holds one device record read from a cursor.
 */
public class Device
{
    public static final String COLUMN_NAME = "name";
    public static final int COLUMN_NAME_ID = 0;

    public static final String COLUMN_TYPE = "type";
    public static final int COLUMN_TYPE_ID = 1;

    public static final String COLUMN_ADDRESS = "address";
    public static final int COLUMN_ADDRESS_ID = 2;

    public static final String COLUMN_VERSION = "version";
    public static final int COLUMN_VERSION_ID = 3;

    public static final String COLUMN_BATTERY = "battery";
    public static final int COLUMN_BATTERY_ID = 4;

    public static final String COLUMN_ONLINE = "online";
    public static final int COLUMN_ONLINE_ID = 5;

    public static final String COLUMN_SERIAL = "serial";
    public static final int COLUMN_SERIAL_ID = 6;

    public static final String COLUMN_UPDATE = "update";
    public static final int COLUMN_UPDATE_ID = 7;

    public static final String COLUMN_VERSION_SYNCED = "versionSynced";
    public static final int COLUMN_VERSION_SYNCED_ID = 8;

    public static final String COLUMN_HAS_DSN = "hasDSN";
    public static final int COLUMN_HAS_DSN_ID = 9;

    public static final String COLUMN_VERSION_SYNC_ERROR = "versionSyncError";
    public static final int COLUMN_VERSION_SYNC_ERROR_ID = 10;

    /**
     * Must equal the number of *_ID constants. A new column needs a larger count and a new line in
     * the static block; otherwise the array store goes out of bounds or the slot stays null.
     */
    public static final int COLUMN_COUNT = 11;
    public static final String[] COLUMN_NAMES = new String[COLUMN_COUNT];

    /**
     * The type flags are distinct single bits (1, 2, 4 and 1073741824, which is 1 << 30), so ORing
     * them never loses a flag.
     */
    public static final int TYPE_HURLEY = 1;
    public static final int TYPE_THUNDER = 2;
    public static final int TYPE_GAMEPAD = 1073741824;
    public static final int TYPE_LIGHTNING = 4;

    public static final int BATTERY_LOW = 10;

    /**
     * Fills each slot by its ID constant, so the array order follows the positions the constructor
     * reads.
     */
    static
    {
        COLUMN_NAMES[COLUMN_NAME_ID] = COLUMN_NAME;
        COLUMN_NAMES[COLUMN_TYPE_ID] = COLUMN_TYPE;
        COLUMN_NAMES[COLUMN_ADDRESS_ID] = COLUMN_ADDRESS;
        COLUMN_NAMES[COLUMN_VERSION_ID] = COLUMN_VERSION;
        COLUMN_NAMES[COLUMN_BATTERY_ID] = COLUMN_BATTERY;
        COLUMN_NAMES[COLUMN_ONLINE_ID] = COLUMN_ONLINE;
        COLUMN_NAMES[COLUMN_SERIAL_ID] = COLUMN_SERIAL;
        COLUMN_NAMES[COLUMN_UPDATE_ID] = COLUMN_UPDATE;
        COLUMN_NAMES[COLUMN_VERSION_SYNCED_ID] = COLUMN_VERSION_SYNCED;
        COLUMN_NAMES[COLUMN_HAS_DSN_ID] = COLUMN_HAS_DSN;
        COLUMN_NAMES[COLUMN_VERSION_SYNC_ERROR_ID] = COLUMN_VERSION_SYNC_ERROR;
    }

    public final String name;
    public final int type;
    public final String address;
    public final int version;
    public final int battery;
    public final boolean online;
    public final String serial;
    public final boolean update;
    public final boolean versionSynced;
    public final boolean hasDSN;
    public final String versionSyncError;

    /**
     * Constructor for a Device using an empty default name.
     * @param cursor The cursor to read data from.
     */
    public Device(Cursor cursor)
    {
        this(cursor, "");
    }

    /**
     * Constructor for a Device with a defaultName to be used if the name is invalid.
     * @param cursor The cursor to read data from.
     * @param defaultName The default name to use when the actual name is invalid (null or empty).
     */
    public Device(Cursor cursor, String defaultName)
    {
        // Columns are read by index, not by name, so they depend on the row layout given by the ID
        // constants.
        String deviceName = cursor.getString(COLUMN_NAME_ID);
        if ((deviceName == null) || (deviceName.length() == 0))
        {
            deviceName = defaultName;
        }

        this.name = deviceName;
        this.address = cursor.getString(COLUMN_ADDRESS_ID);

        this.type = cursor.getInt(COLUMN_TYPE_ID);
        this.version = cursor.getInt(COLUMN_VERSION_ID);
        this.battery = cursor.getInt(COLUMN_BATTERY_ID);

        this.serial = cursor.getString(COLUMN_SERIAL_ID);
        // Integer flag columns become booleans: any non-zero value, not only 1, reads as true.
        this.update = (cursor.getInt(COLUMN_UPDATE_ID) != 0);
        this.online = (cursor.getInt(COLUMN_ONLINE_ID) != 0);

        this.versionSynced = (cursor.getInt(COLUMN_VERSION_SYNCED_ID) != 0);
        this.versionSyncError = cursor.getString(COLUMN_VERSION_SYNC_ERROR_ID);

        this.hasDSN = (cursor.getInt(COLUMN_HAS_DSN_ID) != 0);
    }

    /**
     * All three flags must be set; for example, an offline device with a pending update still
     * returns false.
     */
    public boolean isUpdateable()
    {
        return this.update && this.online && this.versionSynced;
    }

    @Override
    public String toString()
    {
        // The address is passed through Utils.maskMACAddress before it appears in the string. The
        // type is shown in hex, so gamepad plus thunder prints as type:0x40000002.
        return "Device[\"" + this.name + "\" " + Utils.maskMACAddress(this.address) + " " + "type:0x" + Integer
                .toHexString(this.type) + " " + "ver:" + this.version + " " + (this.online ? "online" : "offline") + " "
                + (this.versionSynced ? "synced" : "not-synced") + "]";
    }
}
