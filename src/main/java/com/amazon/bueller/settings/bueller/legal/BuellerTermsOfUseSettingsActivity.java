/*
 * Extends the legal settings screen so that the music terms-of-use entry gets its document URL
 * from a content provider. onCreate starts a cursor loader whose callbacks hold the activity only
 * weakly; onLoadFinished reads the first row's "uri" column and stores it in the music
 * preference's extras under the details-URL key that the parent's click handler reads. A request
 * in onNewIntent to select the music entry sets mSelectMusic and reruns the load, and the
 * selection is made in onLoadFinished once the URL is attached. On non-user builds the music title
 * carries a debug suffix until a URL arrives.
 */
package com.amazon.bueller.settings.bueller.legal;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;

import java.lang.ref.WeakReference;

/**
 * Attempts to get the music terms of use URL from the content provider and attach it to the
 * music entry in the terms of use list.
 */
public class BuellerTermsOfUseSettingsActivity extends BuellerLegalSettingsActivity {

    /**
     * The class name is longer than 23 characters, so the substring keeps its first 23, within the
     * tag length limit that Log.isLoggable enforces.
     */
    private static final String S_TAG = BuellerTermsOfUseSettingsActivity.class.getSimpleName()
            .substring(0, 23);  // maximum tag length is 23 characters

    /**
     * The only loader ID; onCreateLoader returns null for any other.
     */
    private static final int LOADER_ID_GET_MUSIC_URI = 0;

    // Content provider URI that supplies the music terms of use URL
    private static final Uri URI_GET_MUSIC_URI
            = Uri.parse("content://com.amazon.tv.music.provider/terms_of_use");
    private static final String COLUMN_NAME_MUSIC_URI = "uri";

    /**
     * Set in onNewIntent when the select extra names the music key and read in onLoadFinished; it
     * keeps its value until the next new intent.
     */
    private boolean mSelectMusic = false;

    /**
     * The weak reference keeps the loader from holding the activity alive; if it has been cleared
     * or the activity is finishing, each callback only logs.
     */
    private static class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private final WeakReference<BuellerTermsOfUseSettingsActivity> mActivity;

        private LoaderCallback(final BuellerTermsOfUseSettingsActivity activity) {
            mActivity = new WeakReference<BuellerTermsOfUseSettingsActivity>(activity);
        }

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            CursorLoader loader;

            try {
                if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                    Log.v(S_TAG, "onCreateLoader");
                }

                final BuellerTermsOfUseSettingsActivity activity = mActivity.get();

                if ((activity != null) && !activity.isFinishing()) {
                    if (id != LOADER_ID_GET_MUSIC_URI) {
                        Log.e(S_TAG, "onCreateLoader: unknown loader id " + id);
                        loader = null;
                    } else {
                        if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                            Log.v(S_TAG, "onCreateLoader: creating cursor loader");
                        }

                        final String[] projection = {COLUMN_NAME_MUSIC_URI};
                        // Only the "uri" column is requested, with no selection or sort order, so
                        // all rows come back and only the first is used.
                        loader = new CursorLoader(activity, URI_GET_MUSIC_URI, projection,
                                                  null, null, null);
                    }
                } else {
                    Log.i(S_TAG, "onCreateLoader: activity already finished");
                    loader = null;
                }
            } catch (final Throwable t) {
                UnhandledException.onException(S_TAG, t);
                // Any failure while building the loader is reported and yields no loader, so no
                // URL is attached.
                loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            try {
                if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                    Log.v(S_TAG, "onLoadFinished");
                }

                final BuellerTermsOfUseSettingsActivity activity = mActivity.get();

                if ((activity != null) && !activity.isFinishing()) {
                    final String prefKey = activity.getString(R.string.music_tou_key);

                    if ((cursor != null) && cursor.moveToFirst()) {
                        if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                            Log.v(S_TAG, "onLoadFinished: creating cursor loaded with "
                                         + cursor.getString(0));
                        }

                        final String musicUri
                                = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME_MUSIC_URI));
                        final Uri uriMusicToU = Uri.parse(musicUri);

                        final Preference pref = activity.getPreferenceScreen()
                                .findPreference(prefKey);

                        if (pref == null) {
                            Log.e(S_TAG, "onLoadFinished: music tou pref not found");
                            // Returning here also skips the music selection below.
                            return;
                        }

                        // From here on, a click on the music entry fetches this URL through the
                        // parent's click handler.
                        pref.getExtras().putString(activity.getString(R.string.tou_details_url_key),
                                                   uriMusicToU.toString());

                        if (!Build.TYPE.equals("user")) {    // i.e. debug or eng
                            // non-user builds: reset the title now that the provider URL is known
                            pref.setTitle(activity.getString(R.string.music_tou_name));

                            if (pref == activity.getSelectedPreference()) {
                                activity.refreshDetailsPane();
                            }
                        }
                    } else {    // cursor was empty or null
                        Log.e(S_TAG, "onLoadFinished: empty cursor");
                    }

                    // The selection runs whether or not a URL was attached, as long as the
                    // preference lookup did not return early.
                    if (activity.mSelectMusic) {
                        boolean isCallerTrusted = false;
                        final boolean click = activity.getIntent().getBooleanExtra("com.amazon.tv.settings.extras.click", false);

                        if (click) {
                            final String launcherSettingsPermission = "com.amazon.tv.permission.LAUNCHER_SETTINGS";
                            // The comparison is with the permission attribute declared on this
                            // activity's own component, not with anything from the sender; a
                            // lookup failure lands in the catch-all.
                            final String permission = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_PERMISSIONS).permission;
                            isCallerTrusted = launcherSettingsPermission.equals(permission);
                        }

                        // The second argument is true only when the intent asked for a click and
                        // that permission matches.
                        activity.setInitialSelection(prefKey, click && isCallerTrusted);
                    }
                } else {
                    Log.i(S_TAG, "onLoadFinished: activity already finished");
                }
            } catch (final Throwable t) {
                UnhandledException.onException(S_TAG, t);
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                Log.v(S_TAG, "onLoaderReset");
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // On non-user builds the suffix stays on the title only until onLoadFinished attaches
            // a provider URL and resets it.
            if (!Build.TYPE.equals("user")) {    // i.e. debug or eng
                // non-user builds (i.e. dev): append a little extra message so we know things
                // are working
                final Preference pref = getPreferenceScreen().findPreference(getString(R.string.music_tou_key));
                pref.setTitle(pref.getTitle() + "\n\nDebug: using fallback URL");
            }

            // The loader runs after the preference screen exists, so onLoadFinished can find the
            // music entry.
            getLoaderManager().initLoader(LOADER_ID_GET_MUSIC_URI, null, new LoaderCallback(this));
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            String tou = intent.getStringExtra("com.amazon.tv.settings.extras.select");
            mSelectMusic = getString(R.string.music_tou_key).equals(tou);
            if (mSelectMusic) {
                // The extra is removed before super.onNewIntent sees the intent. The music entry
                // is selected in onLoadFinished instead, after its URL is attached; a load that
                // has already finished is run again for it.
                intent.removeExtra("com.amazon.tv.settings.extras.select");
                if (getLoaderManager().getLoader(LOADER_ID_GET_MUSIC_URI) != null) {
                    // Restarting gives the loader a fresh callback bound to this activity and
                    // delivers onLoadFinished again, where mSelectMusic is acted on.
                    getLoaderManager().restartLoader(LOADER_ID_GET_MUSIC_URI, null, new LoaderCallback(this));
                }
            }
            super.onNewIntent(intent);
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    protected int getTitleTextId() { return R.string.legal_terms_of_use; }

    @Override
    protected int getPrefResourceId() { return R.xml.bueller_terms_of_use_settings; }
}
