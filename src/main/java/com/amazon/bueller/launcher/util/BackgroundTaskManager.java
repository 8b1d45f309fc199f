package com.amazon.bueller.launcher.util;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app-wide scheduler of tasks that run off the main thread, once after a delay or again and
 * again. Times are in milliseconds.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager sInstance = new BackgroundTaskManager();

    private ScheduledExecutorService mExecutor;

    public static BackgroundTaskManager getInstance() {
        return sInstance;
    }

    /** Starts the scheduler's thread; later calls do nothing. */
    public synchronized void initialize(Context context) {
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(getClass().getSimpleName()));
        }
    }

    /** Runs task once, delay ms from now. */
    public synchronized void registerBackgroundTask(Runnable task, long delay) {
        mExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /** Runs task initialDelay ms from now, then every period ms. */
    public synchronized void registerBackgroundTask(Runnable task, long initialDelay, long period) {
        mExecutor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
