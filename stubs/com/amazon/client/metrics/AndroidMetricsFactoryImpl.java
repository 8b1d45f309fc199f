/*
 * Stand-in for the client library of the device's metrics service. This host has no metrics
 * service to upload to: each recorded event goes to the log (tag "Metrics").
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";
    private static final AndroidMetricsFactoryImpl sInstance = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
