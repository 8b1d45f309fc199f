package com.amazon.bueller.settings;

import android.app.Application;

import com.amazon.bueller.UnhandledException;

/**
 * Main application instance of the Settings App
 */
public class SettingsApplication extends Application {
    /**
     * Settings' Application Instance
     */
    private static SettingsApplication sInstance;

    /** Tag for logging */
    private static final String TAG = SettingsApplication.class.getSimpleName();


    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            // Set only after super.onCreate() returns normally. If that throws, getInstance()
            // keeps returning null.
            sInstance = this;
        }
        catch(Throwable t)
        {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Get the {@link SettingsApplication} instance.
     * @return {@link SettingsApplication}
     */
    public static SettingsApplication getInstance() {
        // Null until onCreate() has run.
        return sInstance;
    }
}
