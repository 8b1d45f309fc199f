/*
 * Shows a title and a description, where the description comes from a string, a string resource,
 * or a string array that cycles on a timer with a fade. Each description setter clears the other
 * two sources, so only the last one set is used. Setters update views immediately only while an
 * activity is attached, and onResume reapplies whatever is stored. Cycling uses a Handler:
 * startDescriptionSwitching shows entry 0 and posts mSwitchDescriptions, which fades in the next
 * entry and reposts itself each interval until onPause or a single-string setter removes it.
 * onCreateView must run first, because it creates that runnable and reads the interval.
 */
package com.amazon.bueller.settings.bueller.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.bueller.launcher.ui.view.FontableTextView;
import com.amazon.bueller.launcher.ui.view.IconTextView;
import com.amazon.bueller.launcher.util.DefaultInterpolator;
import com.amazon.bueller.settings.R;

/**
 * Displays simple text and image for progress indication.
 */
public class SimpleProgressFragment extends Fragment {

    private IconTextView mDescription;

    private TextView mTitle;

    /**
     * Zero resource ids and null strings mean unset; onResume prefers the string, then the
     * resource, then the array.
     */
    private int mDescriptionStringResId;
    private String mDescriptionString;
    private int mDescriptionStringArrayResId;
    private int mTitleStringResId;
    private String mTitleString;
    /**
     * The interval between description switches, read from resources in onCreateView.
     */
    private long mDescriptionDurationMS;

    /**
     * Index of the array entry currently shown.
     */
    private int mDescriptionIndex;
    private Runnable mSwitchDescriptions;
    /**
     * Lets setDescriptionArray skip a restart when the same array is already cycling.
     */
    private boolean mDescriptionSwitchingStarted = false;

    /**
     * Callbacks run on the thread whose Looper was current when the fragment was constructed.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.text_image_fragment, container, false);

        mDescription = (IconTextView) view.findViewById(android.R.id.text1);
        mTitle = (FontableTextView) view.findViewById(R.id.title);

        mDescriptionDurationMS = getResources().getInteger(R.integer.progress_description_duration);

        mSwitchDescriptions = new Runnable() {
            @Override
            public void run() {
                // The array is read again on each tick, so the current
                // mDescriptionStringArrayResId is always used.
                String[] descriptions = getResources()
                        .getStringArray(mDescriptionStringArrayResId);

                // Wraps to the start: with three entries, the index goes 1, 2, 0, 1.
                if (++mDescriptionIndex >= descriptions.length) mDescriptionIndex = 0;

                switchDescription(descriptions[mDescriptionIndex]);

                // Reposts itself, so the cycle ends only when removeCallbacks is called.
                mHandler.postDelayed(this, mDescriptionDurationMS);
            }
        };

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer while not visible; if an array is still set, onResume starts it again
        // from entry 0.
        stopDescriptionSwitching();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDescriptionString != null) {
            mDescription.setText(mDescriptionString);
        } else if (mDescriptionStringResId > 0) {
            mDescription.setText(getString(mDescriptionStringResId));
        } else if (mDescriptionStringArrayResId > 0) {
            startDescriptionSwitching();
        }

        if (mTitleString != null) {
            mTitle.setText(mTitleString);
        } else if (mTitleStringResId > 0) {
            mTitle.setText(getString(mTitleStringResId));
        }

    }

    /**
     * Cycling stops before the string is stored, so a pending tick cannot overwrite it.
     */
    public void setDescription(String descriptionString) {
        mDescriptionStringResId = 0;
        mDescriptionStringArrayResId = 0;
        stopDescriptionSwitching();
        mDescriptionString = descriptionString;
        // While detached, the value is only stored, and onResume applies it later.
        if (getActivity() != null) {
            mDescription.setText(mDescriptionString);
        }
    }

    public void setDescription(int descriptionStringResId) {
        mDescriptionString = null;
        mDescriptionStringArrayResId = 0;
        stopDescriptionSwitching();
        mDescriptionStringResId = descriptionStringResId;
        if (getActivity() != null) {
            mDescription.setText(getString(mDescriptionStringResId));
        }
    }


    /**
     * Fades the text out, swaps it when the fade ends, then fades it back in using the same
     * duration and interpolator. The stored description source is not changed.
     */
    public void switchDescription(final String descriptionString) {
        if (getActivity() == null) {
            return;
        }

        final DefaultInterpolator interpolator = new DefaultInterpolator();
        final int duration = getResources().getInteger(R.integer.gamepad_text_fade_ms);

        mDescription.animate()
                .alpha(0.0f)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mDescription.setText(descriptionString);
                        mDescription.animate()
                                .alpha(1.0f)
                                .setInterpolator(interpolator)
                                .setDuration(duration);
                    }
                });
    }

    public void setDescriptionArray(int descriptionArrayResId) {
        // Calling this again with an array that is already cycling keeps the current position; a
        // different id, or a stopped cycle, restarts from entry 0.
        if (!mDescriptionSwitchingStarted || mDescriptionStringArrayResId != descriptionArrayResId) {
            mDescriptionString = null;
            mDescriptionStringResId = 0;
            mDescriptionStringArrayResId = descriptionArrayResId;

            // When detached, the stored id lets onResume start the cycle later.
            if (getActivity() != null) {
                startDescriptionSwitching();
            }
        }
    }

    /**
     * The first entry shows at once, and the first switch happens one interval later. A cycle
     * already running is replaced, so only one runs.
     */
    private void startDescriptionSwitching() {
        mDescriptionSwitchingStarted = true;
        // The array needs at least one entry, because descriptions[0] is read below.
        String[] descriptions = getResources().getStringArray(mDescriptionStringArrayResId);

        mDescriptionIndex = 0;
        mDescription.setText(descriptions[mDescriptionIndex]);

        mHandler.removeCallbacks(mSwitchDescriptions);
        mHandler.postDelayed(mSwitchDescriptions, mDescriptionDurationMS);
    }

    private void stopDescriptionSwitching() {
        // Clearing the flag makes the next setDescriptionArray call restart, even for the same id.
        mDescriptionSwitchingStarted = false;
        mHandler.removeCallbacks(mSwitchDescriptions);
    }

    /**
     * As with the description, the string and the resource id exclude each other, and onResume
     * prefers the string.
     */
    public void setTitle(String titleString) {
        mTitleStringResId = 0;
        mTitleString = titleString;
        if (getActivity() != null) {
            mTitle.setText(mTitleString);
        }
    }

    public void setTitle(int titleStringResId) {
        mTitleString = null;
        mTitleStringResId = titleStringResId;
        if (getActivity() != null) {
            mTitle.setText(getString(mTitleStringResId));
        }
    }
}
