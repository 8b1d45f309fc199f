package com.amazon.device.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amazon.bueller.UnhandledException;
import com.amazon.tv.audio.LauncherAudioManager;

/**
 * The base of every settings screen: a list of preferences loaded from getPrefResourceId(), this
 * activity as the change listener of each preference, the screen's UI sounds, and the initial
 * selection that the launcher may ask for with the extras {@link #EXTRA_SELECT} and
 * {@link #EXTRA_CLICK}.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    /** The key of the preference to select when the screen starts. */
    public static final String EXTRA_SELECT = "com.amazon.tv.settings.extras.select";
    /** Whether to click the selected preference too; honoured only for launcher-settings callers. */
    public static final String EXTRA_CLICK = "com.amazon.tv.settings.extras.click";
    private static final String LAUNCHER_SETTINGS_PERMISSION = "com.amazon.tv.permission.LAUNCHER_SETTINGS";
    private static final int MAX_TAG_LENGTH = 23;

    protected final String TAG = tag(getClass().getSimpleName());

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LauncherAudioManager mAudioManager;
    private boolean mActive;

    private static String tag(String name) {
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    /** The preference XML of the screen, or 0 for none. */
    protected abstract int getPrefResourceId();

    /** The layout of the whole screen, holding the list (android:id/list). */
    abstract int getContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayout());
        int prefResourceId = getPrefResourceId();
        if (prefResourceId != 0) {
            addPreferencesFromResource(prefResourceId);
        }
        onNewIntent(getIntent());
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        listenToChanges(getPreferenceScreen());
    }

    private void listenToChanges(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                listenToChanges(group.getPreference(i));
            }
        }
    }

    /** Selects (and on trusted request clicks) the preference that the intent's extras name. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String key = intent.getStringExtra(EXTRA_SELECT);
        if (key != null) {
            boolean click = false;
            if (intent.getBooleanExtra(EXTRA_CLICK, false)) {
                try {
                    click = LAUNCHER_SETTINGS_PERMISSION.equals(getPackageManager()
                            .getActivityInfo(getComponentName(), PackageManager.GET_PERMISSIONS).permission);
                } catch (PackageManager.NameNotFoundException e) {
                    UnhandledException.onException(TAG, e);
                }
            }
            setInitialSelection(key, click);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        mActive = false;
        if (mAudioManager != null) {
            mAudioManager.cleanupAudioContext();
            mAudioManager = null;
        }
        super.onPause();
    }

    /** Whether the screen is between onResume and onPause. */
    protected boolean isActive() {
        return mActive;
    }

    /** A handler on the main thread. */
    protected Handler getMainHandler() {
        return mMainHandler;
    }

    /** The screen's UI sounds. */
    protected LauncherAudioManager getAudioManager() {
        if (mAudioManager == null) {
            mAudioManager = new LauncherAudioManager(this);
        }
        return mAudioManager;
    }

    /** Plays the sound of moving on to another screen or step. */
    protected void playNavSound() {
        getAudioManager().playNavigationSound();
    }

    /** Called for each preference built in code, before it is added to the screen. */
    protected void onPreferenceAdded(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
    }

    /** The preference of the selected row, or null while no row is selected. */
    protected Preference getSelectedPreference() {
        Object item = getListView().getSelectedItem();
        return item instanceof Preference ? (Preference) item : null;
    }

    /**
     * Selects the row of the preference with the key once the list is shown, and clicks it when
     * click is true.
     */
    protected void setInitialSelection(final String key, final boolean click) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                ListView list = getListView();
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                        list.requestFocus();
                        list.setSelection(i);
                        if (click) {
                            getPreferenceScreen().onItemClick(list, null, i, adapter.getItemId(i));
                        }
                        return;
                    }
                }
                Log.w(TAG, "setInitialSelection: no preference " + key);
            }
        });
    }

    /**
     * Logs when the device has no network connection now; the screen goes on either way.
     */
    protected void ensureNetworkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.w(TAG, "ensureNetworkConnectivity: no network connection");
        }
    }

    /** Accepts every change; screens that check a value override this. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
