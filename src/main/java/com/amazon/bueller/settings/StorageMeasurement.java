package com.amazon.bueller.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Measures the size and the free space of a storage volume (the data partition when none is
 * named) in the background, and reports them to its receiver.
 */
public class StorageMeasurement {
    /** Told the sizes, in bytes, as the measurement goes on and when it is done. */
    public interface MeasurementReceiver {
        void updateApproximate(StorageMeasurement meas, long totalSize, long availSize);

        void updateDetails(StorageMeasurement meas, MeasurementDetails details);
    }

    public static class MeasurementDetails {
        public long totalSize;
        public long availSize;
    }

    private static final Map<StorageVolume, StorageMeasurement> sInstances =
            new HashMap<StorageVolume, StorageMeasurement>();

    private final StorageVolume mVolume;
    private MeasurementReceiver mReceiver;
    private MeasurementDetails mDetails;

    private StorageMeasurement(StorageVolume volume) {
        mVolume = volume;
    }

    /** The measurement of the volume, or of the data partition when volume is null. */
    public static StorageMeasurement getInstance(Context context, StorageVolume volume) {
        synchronized (sInstances) {
            StorageMeasurement measurement = sInstances.get(volume);
            if (measurement == null) {
                measurement = new StorageMeasurement(volume);
                sInstances.put(volume, measurement);
            }
            return measurement;
        }
    }

    public synchronized void setReceiver(MeasurementReceiver receiver) {
        mReceiver = receiver;
    }

    /** Forgets the last result, so that the next measure() measures again. */
    public synchronized void invalidate() {
        mDetails = null;
    }

    /** Reports the last result, or measures in the background when there is none. */
    public void measure() {
        final MeasurementDetails details;
        synchronized (this) {
            details = mDetails;
        }
        if (details != null) {
            report(details);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File directory = mVolume == null ? Environment.getDataDirectory() : mVolume.getDirectory();
                StatFs stat = new StatFs(directory.getPath());
                MeasurementDetails measured = new MeasurementDetails();
                measured.totalSize = stat.getTotalBytes();
                measured.availSize = stat.getAvailableBytes();
                synchronized (StorageMeasurement.this) {
                    mDetails = measured;
                }
                report(measured);
            }
        });
    }

    private void report(MeasurementDetails details) {
        MeasurementReceiver receiver;
        synchronized (this) {
            receiver = mReceiver;
        }
        if (receiver != null) {
            receiver.updateApproximate(this, details.totalSize, details.availSize);
            receiver.updateDetails(this, details);
        }
    }

    /** Drops the receiver and the result. */
    public void cleanUp() {
        synchronized (sInstances) {
            sInstances.remove(mVolume);
        }
        synchronized (this) {
            mReceiver = null;
            mDetails = null;
        }
    }
}
