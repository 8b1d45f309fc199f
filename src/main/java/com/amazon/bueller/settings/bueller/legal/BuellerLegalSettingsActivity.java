/*
 * Shows a two-pane list of legal documents: the selected entry's title and a formatted detail text
 * fill the right pane, and clicking an entry either defers to its Intent or downloads the HTML at
 * a URL stored in its extras. A click with a URL opens a loading dialog and starts a LegalFetcher
 * task. The task fetches the HTML off the UI thread, then dismisses the loading dialog and, if the
 * activity is still usable, shows the HTML in a WebView inside a read dialog. The loading dialog
 * is held in mDialog so that onStop can cancel it, which also cancels the task.
 */
package com.amazon.bueller.settings.bueller.legal;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.amazon.bueller.launcher.ui.ReadDialogFragment;
import com.amazon.bueller.launcher.ui.SingleViewProvider;
import com.amazon.bueller.launcher.ui.view.FontableTextView;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.Utils;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.io.IOException;
import java.net.URI;

public class BuellerLegalSettingsActivity extends DoublePaneSettingsActivity {
    /**
     * The loading dialog while it is open, otherwise null; the dismiss listener and onStop both
     * clear it.
     */
    private AlertDialog mDialog = null;

    @Override
    public void onStop() {
        // Cancelling the dialog fires its cancel listener, which stops any running fetch, so
        // leaving the screen never opens a read dialog later; any Throwable here is logged and
        // swallowed.
        try {
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
            }

            super.onStop();
        } catch (Throwable t) {
            Log.e(TAG, "onStop: unexpected exception", t);
        }
    }

    @Override
    protected int getTitleIconId() { return 0; }

    @Override
    protected int getTitleTextId() { return R.string.bueller_legal_settings; }

    @Override
    protected int getDetailsPaneLayout() { return R.layout.standard_details; }

    @Override
    protected int getPrefResourceId() { return R.xml.bueller_legal_settings; }

    @Override
    protected void refreshDetailsPane() {
        // With no selected preference the pane is left as it was.
        Preference pref = getSelectedPreference();
        if (pref != null) {
            LinearLayout container = (LinearLayout) findViewById(R.id.container);
            if (container != null) {
                CharSequence title = pref.getTitle();
                Resources res = getResources();
                // The detail text is a format string whose placeholder receives the title: for
                // example "Read the %s." with the title "Privacy" becomes "Read the Privacy.";
                // with no extra it is the empty string.
                String details = pref.getExtras().getString(res.getString(R.string.tou_details_settings_key), "");
                details = String.format(details, title);
                FontableTextView titleView = (FontableTextView) container.findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setText(title);
                    // A null title hides the view instead of showing an empty line.
                    titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
                }

                FontableTextView detailsView = (FontableTextView) container.findViewById(R.id.details);
                if (detailsView != null) {
                    detailsView.setText(details);
                    detailsView.setVisibility(details != null ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // Stays true, meaning handled, only when a fetch was started or the activity is finishing.
        boolean returnValue = true;

        if (!isFinishing()) {
            Intent intent = preference.getIntent();
            if (intent != null) {
                // An entry with its own Intent returns false, so the click counts as unhandled
                // here.
                returnValue = false;
            } else {
                Resources res = getResources();
                String detailsUrl = preference.getExtras().getString(res.getString(R.string.tou_details_url_key), null);

                if (detailsUrl == null) {
                    // An entry with neither an Intent nor a URL gives audible feedback and starts
                    // nothing.
                    getAudioManager().playErrorSound();
                    returnValue = false;
                } else {
                    ensureNetworkConnectivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, 6);
                    mDialog = builder.setTitle(getString(R.string.loading_with_title, preference.getTitle())).create();
                    // The task starts before the listeners are attached; the cancel listener keeps
                    // this reference so cancelling the dialog can interrupt the fetch.
                    final AsyncTask launchLegalTask = new LegalFetcher(mDialog).execute(URI.create(detailsUrl));
                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            launchLegalTask.cancel(true);
                        }
                    });

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDialog = null;
                        }
                    });

                    mDialog.show();
                }
            }
        }

        return returnValue;
    }

    /**
     * Kicks off async task to fetch html in the background, and upon arrival, show content in a
     * read dialog.
     */
    private class LegalFetcher extends AsyncTask<URI, Void, String> {
        private final AlertDialog mLoadingDialog;

        LegalFetcher(final AlertDialog dialog) {
            mLoadingDialog = dialog;
        }

        @Override
        protected String doInBackground(URI... params) {
            // An IOException leaves html null, so onPostExecute only dismisses the loading dialog.
            String html = null;
            try {
                html = Utils.getDisplayFriendlyHtml(params[0]);
            } catch (IOException e) {
                Log.e(TAG, "Unable to fetch HTML", e);
            }

            return html;
        }

        @Override
        protected void onPostExecute(final String html) {
            // The loading dialog is dismissed on every outcome before the checks below decide
            // whether to show content.
            mLoadingDialog.dismiss();
            if (html != null && !isCancelled() && isActive() && !isDestroyed()) {
                final ReadDialogFragment dialog = new ReadDialogFragment();

                dialog.setContentViewProvider(new SingleViewProvider() {
                    @Override
                    public View getView(Context context, LayoutInflater layoutInflater, ViewGroup container) {
                        View result = layoutInflater.inflate(R.layout.read_dialog_webview_layout, container);
                        if (result != null) {
                            WebView webView = (WebView) result.findViewById(R.id.web_view);
                            if (webView != null) {
                                webView.setFocusable(false);
                                // The base URL makes relative references in the HTML resolve
                                // against the app's raw resources.
                                webView.loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "UTF-8", null);
                                webView.setBackgroundColor(result.getResources().getColor(R.color.right_pane));
                            }
                        }

                        return result;
                    }
                });

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.disallowAddToBackStack();
                ft.add(dialog, "read text");
                // Committing while allowing state loss avoids an exception if state was already
                // saved, and the dialog is left off the back stack.
                ft.commitAllowingStateLoss();
            }
        }
    }
}
