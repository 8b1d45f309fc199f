/*
 * Stand-in for the provider of the device's controller (Bluetooth remote and game controller)
 * service, content://com.amazon.device.controller.provider. It keeps the paired devices (/device)
 * and those found by discovery (/device/discovered/<type>). An insert into /device pairs the
 * discovered device of that address; an insert into /device/discovered/<type> is the service
 * reporting a device found, and a delete there a device no longer in reach. A delete of
 * /device?address=... unpairs (or, with wipe=true, wipes) the device. Each change is announced by
 * the DEVICES_UPDATED broadcast.
 */
package com.amazon.device.controllermanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControllerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.amazon.device.controller.provider";
    public static final String ACTION_DEVICES_UPDATED = "com.amazon.device.controllermanager.DEVICES_UPDATED";
    private static final String[] COLUMNS = { "name", "type", "address", "version", "battery", "online",
        "serial", "update", "versionSynced", "hasDSN", "versionSyncError" };
    private static final String DEVICE = "device";
    private static final String DISCOVERED = "discovered";

    private final List<ContentValues> mPaired = new ArrayList<ContentValues>();
    private final List<ContentValues> mDiscovered = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> rows;
        if (path.size() == 1 && DEVICE.equals(path.get(0))) {
            rows = mPaired;
        } else if (path.size() == 3 && DEVICE.equals(path.get(0)) && DISCOVERED.equals(path.get(1))) {
            rows = new ArrayList<ContentValues>();
            for (ContentValues device : mDiscovered) {
                if (path.get(2).equals(device.getAsString("type"))) {
                    rows.add(device);
                }
            }
        } else {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues device : rows) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = device.get(COLUMNS[i]);
            }
            cursor.addRow(row);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        String address = values.getAsString("address");
        if (path.size() == 3 && DISCOVERED.equals(path.get(1))) {
            ContentValues device = new ContentValues(values);
            device.put("type", Integer.valueOf(path.get(2)));
            remove(mDiscovered, address);
            mDiscovered.add(device);
        } else {
            ContentValues device = remove(mDiscovered, address);
            if (device == null) {
                return null;
            }
            device.put("online", 1);
            mPaired.add(device);
        }
        changed();
        return uri.buildUpon().appendQueryParameter("address", address).build();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> devices = uri.getPathSegments().contains(DISCOVERED) ? mDiscovered : mPaired;
        int count = remove(devices, uri.getQueryParameter("address")) == null ? 0 : 1;
        if (count > 0) {
            changed();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static ContentValues remove(List<ContentValues> devices, String address) {
        for (Iterator<ContentValues> it = devices.iterator(); it.hasNext();) {
            ContentValues device = it.next();
            if (device.getAsString("address").equals(address)) {
                it.remove();
                return device;
            }
        }
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/" + DEVICE), null);
        getContext().sendBroadcast(new Intent(ACTION_DEVICES_UPDATED));
    }
}
