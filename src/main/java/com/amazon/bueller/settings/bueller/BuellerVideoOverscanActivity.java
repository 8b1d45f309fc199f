/*
 * Lets the user shrink or grow the picture's overscan with the D-pad, showing each change live on
 * the display and saving only on Accept. mOverscanValues is the working copy. It is reloaded from
 * settings on create, resume, pause, cancel and back, changed by up/down presses, and pushed to
 * display 0 after every change. Accept stores it and records a metric. Cancel, back and pause
 * reload the stored values and apply them, so an unsaved preview does not stay on screen. The
 * static getSummary reads the stored values and turns their average edge into the number shown in
 * the settings list. When the display manager is null, reading, applying and storing are all
 * skipped.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.OverscanValues;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.ui.view.FontableButton;
import com.amazon.bueller.settings.R;
import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.tv.audio.LauncherAudioManager;

public class BuellerVideoOverscanActivity extends Activity {
    // Fraction of the screen added to or removed from each edge per key press
    private static final float OVERSCAN_CHANGE_STEP = 0.00125f;

    private static final String TAG = BuellerVideoOverscanActivity.class.getSimpleName();
    /**
     * Static and set again by each onCreate; every settings and display call checks it for null
     * first.
     */
    private static DisplayManager mDisplayManager = null;
    private View mRootView;
    /**
     * Working copy changed by key presses; resetOverscanValues replaces it with a fresh object.
     */
    private OverscanValues mOverscanValues = new OverscanValues();
    private LauncherAudioManager mAudioManager = null;
    /**
     * Scales an average edge fraction to the summary number; for example, 0.05 becomes 5.
     */
    private final static float NUMBER_OF_STEPS = 100.0f;

    private static final String OVERSCAN_SETTINGS = "OverscanSettings";
    private static final String OVERSCAN_VALUE = "OverscanValue";
    private static final String CLICKED_STORE = "clickedStore";
    private MetricsFactory mMetricsFactory = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAudioManager = new LauncherAudioManager(this);
        mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_overscan_activity);
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        FontableButton buttonCancel = (FontableButton) findViewById(R.id.video_overscan_bt_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads and applies the stored values, undoing any preview, before closing.
                resetOverscanValues();
                applyOverscanValues();
                setResult(RESULT_CANCELED);
                Log.i(TAG, "Overscan Canceled.");
                finish();
            }
        });

        FontableButton buttonReset = (FontableButton) findViewById(R.id.video_overscan_bt_reset);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores defaults and previews them, but does not store them; only Accept saves.
                clearOverscanValues();
            }
        });

        FontableButton buttonAccept = (FontableButton) findViewById(R.id.video_overscan_bt_accept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeOverscanValues();
                setResult(RESULT_OK);
                Log.i(TAG, "Overscan Finished.");
                finish();
            }
        });
        buttonAccept.requestFocus();


        // Starts the preview from the saved state.
        resetOverscanValues();
        applyOverscanValues();
    }

    private LauncherAudioManager getAudioManager() {
        return mAudioManager;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen puts the display back to the stored values, so unaccepted edits are
        // dropped.
        resetOverscanValues();
        applyOverscanValues();

        // Disallow using the audio manager after the activity is paused or stopped
        if (null != mAudioManager) {
            mAudioManager.cleanupAudioContext();
            mAudioManager = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reloads the stored values, so edits made before the pause are lost.
        resetOverscanValues();
        applyOverscanValues();

        if (null == mAudioManager) {
            mAudioManager = new LauncherAudioManager(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down grows every edge by one step and up shrinks it; for example, two down
                // presses from 0 put each edge at 0.0025.
                int sign = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                mOverscanValues.mLeft += sign * OVERSCAN_CHANGE_STEP;
                mOverscanValues.mTop += sign * OVERSCAN_CHANGE_STEP;
                mOverscanValues.mRight += sign * OVERSCAN_CHANGE_STEP;
                mOverscanValues.mBottom += sign * OVERSCAN_CHANGE_STEP;
                // The validate() result only picks the sound; applyOverscanValues runs either way.
                if (!mOverscanValues.validate()) {
                    if (null != mAudioManager) {
                        mAudioManager.playBackNavigationSound();
                    }
                } else {
                    mRootView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                }
                applyOverscanValues();
                result = true;
                break;
            // Back reverts the preview, then falls through to default handling, which closes the
            // activity.
            case KeyEvent.KEYCODE_BACK:
               if (null != mAudioManager) {
                    mAudioManager.playBackNavigationSound();
                }
                resetOverscanValues();
                applyOverscanValues();
                // fall through to the default handling
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Up/down key releases are consumed here so they never reach default handling.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void resetOverscanValues() {
        if (null != mDisplayManager) {
            mOverscanValues = OverscanValues.readOverscanFromSettings(this);
        }
    }

    private void storeOverscanValues() {
        if (null != mDisplayManager) {
            OverscanValues.storeOverscanToSettings(this, mOverscanValues);
        }
        // The metric counts one store click and records only the left edge value.
        if (null != mMetricsFactory) {
            MetricEvent metric = mMetricsFactory.createMetricEvent(OVERSCAN_SETTINGS, TAG);
            if (null != metric) {
                metric.incrementCounter(CLICKED_STORE, 1);
                metric.addCounter(OVERSCAN_VALUE, mOverscanValues.mLeft);
                mMetricsFactory.record(metric);
            }
        }
    }

    private void clearOverscanValues() {
        mOverscanValues.resetToDefaults();
        applyOverscanValues();
    }

    private void applyOverscanValues() {
        try {
            final int displayId = 0; // assume primary display
            if (null != mDisplayManager) {
                OverscanValues.setOverscan(displayId, mOverscanValues);
            }
        } catch (Throwable tr) {
            // Failures are logged and reported instead of crashing the screen.
            Log.e(TAG, "Failed to get displayManager " + tr);
            UnhandledException.onException(TAG, tr);
        }
    }

    private static float getAverage(float... num) {
        float average = 0.0f;
        // Returns 0 when no values are passed; otherwise it is the plain mean.
        float t = num.length;
        if (t > 0.0f) {
            float sum = 0.0f;
            for (int i=0; i < t; i++) {
                sum += num[i];
            }
            average = sum / t;
        }
        return average;
    }

    public static String getSummary(Context context) {
        int roundedResult = 0;

        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            Log.e(TAG, "Failed to get overscan summary due to missing Display Manager");
        } else {
            OverscanValues overscanValues = OverscanValues.readOverscanFromSettings(context);

            float avg = getAverage(overscanValues.mLeft, overscanValues.mTop,
                    overscanValues.mRight, overscanValues.mBottom);

            // ceil rounds any fractional part up; for example, an average of 0.01125 gives 1.125,
            // which becomes 2.
            roundedResult = (int) Math.ceil(NUMBER_OF_STEPS * avg);
        }
        String summary = context.getString(R.string.video_overscan_set_summary, roundedResult);

        // A zero or negative result gives the not-set text. This also covers a missing display
        // manager, where roundedResult stays 0.
        if (roundedResult <= 0) {
            summary = context.getString(R.string.video_overscan_notset_summary);
        }

        return(summary);
    }
}
