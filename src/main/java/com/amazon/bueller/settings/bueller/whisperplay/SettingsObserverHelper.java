/*
 * Relays changes under the WhisperLink settings content URI to a SettingsObserverListener.
 * onResume registers one shared ContentObserver and onPause unregisters that same instance, so the
 * two calls should be paired. The observer's Handler is created along with the helper, so
 * callbacks run on the looper of the thread that built it.
 */
package com.amazon.bueller.settings.bueller.whisperplay;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;

import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;

public class SettingsObserverHelper {

    public static interface SettingsObserverListener {
        public void onSettingsChange();
    }

    private final SettingsObserverListener mListener;
    private final SettingsObserver mObserver = new SettingsObserver(new Handler());

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mListener.onSettingsChange();
        }
    }

    public SettingsObserverHelper(SettingsObserverListener listener) {
        mListener = listener;
    }

    public void onResume(ContentResolver cr) {
        // notifyForDescendants is true, so a change to any URI beneath the settings URI also fires
        // the listener.
        cr.registerContentObserver(WhisperLinkSettingsManager.SETTINGS_URI, true, mObserver);
    }

    public void onPause(ContentResolver cr) {
        cr.unregisterContentObserver(mObserver);
    }
}
