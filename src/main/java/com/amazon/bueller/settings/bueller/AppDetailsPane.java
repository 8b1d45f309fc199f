/*
 * Fills an app details pane with one package's icon, version, name, auto-launch state and storage
 * sizes. setContainer binds the pane's views and setApp chooses the package, and both then
 * refresh. Each refresh does nothing until both the views and a package are present, so the two
 * calls may come in either order. Sizes come from an AppInfo built for each package with this pane
 * passed in. A Handler on the main looper responds to two message codes, one that redraws the
 * sizes and one that asks AppInfo to update its stats. The activity is held weakly, and once it is
 * gone or finishing, messages are ignored.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.bueller.settings.AppInfo;
import com.amazon.bueller.settings.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppDetailsPane {
    private static final String TAG = AppDetailsPane.class.getSimpleName();
    public static final long REFRESH_PERIOD_MSECS = 2000;
    /**
     * Message codes handled by AppInfoHandler; senders reach it through getMainHandler().
     */
    public static final int APP_STATS_UPDATED_MESSAGE = 1;
    public static final int UPDATE_PACKAGE_STATS_MESSAGE = 2;

    public AppDetailsPane(PackageManager pm, Activity activity) {
        // A weak reference keeps the pane from holding the activity alive.
        mActivityRef = new WeakReference<Activity>(activity);
        // The main looper makes handleMessage run on the UI thread, where the views may be
        // changed.
        mHandler = new AppInfoHandler(Looper.getMainLooper());
        mPm = pm;
    }

    public void setContainer(View v) {
        mAppSize    =  (TextView)v.findViewById(R.id.installed_app_size);
        mTotalStorage =  (TextView)v.findViewById(R.id.app_total_size);
        mDataStorage =  (TextView)v.findViewById(R.id.app_data_size);
        mCache =  (TextView)v.findViewById(R.id.app_cache_size);
        mAppIcon    =  (ImageView)v.findViewById(R.id.installed_application_icon);
        mVersionName = (TextView)v.findViewById(R.id.installed_app_version);
        mAppNameView = (TextView)v.findViewById(R.id.installed_app_name);
        mAutoLaunchEnabledView = (TextView) v.findViewById(R.id.auto_launch);
        // Both refreshes are no-ops until setApp has supplied a package.
        refreshAppInfo();
        refreshSize();
    }

    public void setApp(String pkg, String appName) {
        ArrayList<IntentFilter> intentList = new ArrayList<IntentFilter>();
        ArrayList<ComponentName> prefActList = new ArrayList<ComponentName>();
        // Fills prefActList with the package's preferred activities; any entry at all is shown as
        // auto-launch enabled.
        mPm.getPreferredActivities(intentList, prefActList, pkg);
        mAutoLaunchEnabled = prefActList.size() > 0;
        mAppPackageName = pkg;
        // A new AppInfo replaces any earlier one, and updateAppStats dereferences it unchecked, so
        // setApp must run first.
        mAppInfo = new AppInfo(mAppPackageName, this);
        mAppName = appName;
        refreshAppInfo();
        refreshSize();
    }

    public static int getLayout() {
        return R.layout.installed_application_details;
    }
    public void refreshSize() {
        if (mAppInfo != null && mAppSize != null) {
            PackageStats ps = mAppInfo.getAppStats().get();
            // When no stats are available, the earlier texts stay as they are.
            if (ps != null) {
                mAppSize.setText(getSizeStr(getCodeSize(ps)));
                mDataStorage.setText(getSizeStr(getDataSize(ps)));
                mTotalStorage.setText(getSizeStr(getTotalSize(ps)));
                mCache.setText(getSizeStr(getCacheSize(ps)));
            }
        }
    }
    public void onPause() {
        // Drops queued messages so nothing refreshes while paused; onResume only redraws the sizes
        // and queues nothing new.
        mHandler.removeMessages(APP_STATS_UPDATED_MESSAGE);
        mHandler.removeMessages(UPDATE_PACKAGE_STATS_MESSAGE);
    }

    public void onResume() {
        refreshSize();
    }

    public boolean isUserApp() {
        return mUserApp;
    }
    public boolean canUninstall() {
        return mCanUninstall;
    }
    public void updateAppStats() {
        mAppInfo.updateAppStats();
    }
    public  PackageManager getPackageManager() {
        return mPm;
    }
    public boolean isFinishing() {
       Activity activity = mActivityRef.get();
       // A collected activity counts as finishing, so the handler stops working once the activity
       // is gone.
       if (activity == null || activity.isFinishing()) {
           return true;
       }
       return false;
    }
    private class AppInfoHandler extends Handler {
        public AppInfoHandler (Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                if (msg.what == APP_STATS_UPDATED_MESSAGE) {
                    refreshSize();
                } else if (msg.what == UPDATE_PACKAGE_STATS_MESSAGE) {
                    mAppInfo.updateAppStats();
                }
            }
        }
    }
    private void refreshAppInfo() {
        if (mAppIcon != null && mAppPackageName != null) {
            try {
                ApplicationInfo appInfo = mPm.getApplicationInfo(mAppPackageName,
                        0);
                PackageInfo pi = mPm.getPackageInfo(mAppPackageName, 0);
                mAppIcon.setImageDrawable(appInfo.loadIcon(mPm));
                mVersionName.setText(pi.versionName);
                // An app can be uninstalled if it is not a system app or if it is an updated
                // system app. A system app with updates gives canUninstall true and userApp false;
                // an app without the system flag gives true for both; an unupdated system app
                // gives false for both.
                mCanUninstall = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                mUserApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            } catch (PackageManager.NameNotFoundException e) {
                // The icon, version and flags keep their earlier values, but the name and
                // auto-launch text are still set below.
                Log.e(TAG, "Application not found.", e);
            }
            mAppNameView.setText(mAppName);
            if (mAutoLaunchEnabled) {
                mAutoLaunchEnabledView.setText(R.string.auto_launch_enable_text);
            } else {
                mAutoLaunchEnabledView.setText(R.string.auto_launch_disable_text);
            }
        }
    }
    private static long getCodeSize(PackageStats packageStats) {
        long codeSize = packageStats.codeSize;
        // With emulated external storage, external code and OBB sizes count as code: 10 MB code
        // plus 2 MB external code plus 3 MB OBB shows 15 MB, and otherwise 10 MB.
        if (Environment.isExternalStorageEmulated()) {
            codeSize += packageStats.externalCodeSize + packageStats.externalObbSize;
        }
        return codeSize;
    }

    private static long getDataSize(PackageStats packageStats) {
        long dataSize = packageStats.dataSize;
        if (Environment.isExternalStorageEmulated()) {
            dataSize += packageStats.externalDataSize + packageStats.externalMediaSize;
        }
        return dataSize;
    }

    private static long getCacheSize(PackageStats packageStats) {
        long cacheSize = packageStats.cacheSize;
        if (Environment.isExternalStorageEmulated()) {
            cacheSize += packageStats.externalCacheSize;
        }
        return cacheSize;
    }
    /**
     * Built from the three helpers, so external sizes enter the total under the same
     * emulated-storage rule.
     */
    public static long getTotalSize(PackageStats packageStats) {
        return getCodeSize(packageStats) + getDataSize(packageStats) + getCacheSize(packageStats);
    }
    private String getSizeStr(long size) {
        final String str;
        // Negative sizes yield null, which TextView.setText shows as empty text.
        if (size >= 0) {
            str = Formatter.formatFileSize(mActivityRef.get(), size);
        } else {
            str = null;
        }
        return str;
    }
    private final PackageManager    mPm;
    private final WeakReference<Activity> mActivityRef;
    private final AppInfoHandler    mHandler;
    private boolean mAutoLaunchEnabled = false;
    private TextView                mAppSize;
    private TextView                mTotalStorage;
    private TextView                mDataStorage;
    private TextView                mCache;
    private ImageView               mAppIcon;
    private AppInfo                 mAppInfo;
    private String                  mAppPackageName;
    private TextView                mVersionName;
    private TextView                mAppNameView;
    private String                  mAppName;
    private TextView                mAutoLaunchEnabledView;
    /**
     * Both flags stay true until refreshAppInfo has read the package's flags.
     */
    private boolean mCanUninstall = true;
    private boolean mUserApp = true;
    /**
     * Lets other code post the two message codes to this pane's main-thread handler.
     */
    public Handler getMainHandler() {
       return mHandler;
    }

}
