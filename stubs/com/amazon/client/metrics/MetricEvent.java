/*
 * Stand-in for the client library of the device's metrics service: one event, its counters by
 * name.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    final String mProgram;
    final String mSource;
    final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void incrementCounter(String name, double amount) {
        Double value = mCounters.get(name);
        mCounters.put(name, (value == null ? 0 : value) + amount);
    }

    public void addCounter(String name, double value) {
        mCounters.put(name, value);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mCounters;
    }
}
