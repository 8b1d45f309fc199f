package com.amazon.bueller.launcher.util;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that carry the given name, so they can be told apart in traces.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, mName);
    }
}
