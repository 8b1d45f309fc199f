/*
 * Stand-in for the client library of the device's metrics service: makes metric events and hands
 * them to the service.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
