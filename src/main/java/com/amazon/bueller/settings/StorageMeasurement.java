package com.amazon.bueller.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;

/**
 * Measures the size and the free space of the data partition in the background, and reports them
 * to its receiver.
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

    private static StorageMeasurement sInstance;

    private MeasurementReceiver mReceiver;
    private MeasurementDetails mDetails;

    /** The measurement of the data partition; every caller names no volume (null). */
    public static synchronized StorageMeasurement getInstance(Context context,
            StorageVolume volume) {
        if (sInstance == null) {
            sInstance = new StorageMeasurement();
        }
        return sInstance;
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
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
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
        synchronized (StorageMeasurement.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        synchronized (this) {
            mReceiver = null;
            mDetails = null;
        }
    }
}
