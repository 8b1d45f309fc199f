/*
 * Fetches an installed package's size statistics asynchronously from the PackageManager and keeps
 * the latest result in an atomic holder that other threads can read. The constructor starts the
 * first request at once. Each successful callback stores the stats, then tells the owning details
 * pane through its main-thread Handler: it posts a stats-updated message now and schedules a
 * package-stats update message for REFRESH_PERIOD_MSECS later.
 */
package com.amazon.bueller.settings;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.RemoteException;

import com.amazon.bueller.settings.bueller.AppDetailsPane;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AppInfo represents a package installed on the system.
 * It automatically updates information about it App Stats.
 * @hide
 */
public class AppInfo
{
    private final String mPackageName;
    private final WeakReference<AppDetailsPane> mRef;
    /**
     * Set from the observer callback rather than the caller's thread; null until the first success
     * and again after any failed request.
     */
    private final AtomicReference<PackageStats> mPackageStats;
    private final PackageManager mPm;

    public AppInfo(String packageName, final AppDetailsPane pane)
    {
        mPackageName = packageName;
        mRef = new WeakReference<AppDetailsPane>(pane);
        mPackageStats = new AtomicReference<PackageStats>();
        // The pane must be non-null, since it is dereferenced here before the first stats request
        // is made.
        mPm = pane.getPackageManager();
        updateAppStats();
    }
    public void updateAppStats()
    {
        mPm.getPackageSizeInfo(mPackageName, new IPackageStatsObserver.Stub(){
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                    throws RemoteException {
                // A failure clears the stats and sends no message, so no later update is scheduled
                // from this callback.
                if (!succeeded) {
                    mPackageStats.set(null);
                    return;
                }
                mPackageStats.set(pStats);
                // The pane is held weakly, so the callback checks that it still exists and is not
                // finishing before touching its handler.
                AppDetailsPane detailsPane = mRef.get();
                if(detailsPane == null || detailsPane.isFinishing())
                    return;
                Handler mainHandler = detailsPane.getMainHandler();
                // Removing both message types before sending leaves at most one of each queued,
                // even when callbacks overlap.
                mainHandler.removeMessages(AppDetailsPane.APP_STATS_UPDATED_MESSAGE);
                mainHandler.removeMessages(AppDetailsPane.UPDATE_PACKAGE_STATS_MESSAGE);
                mainHandler.sendEmptyMessage(AppDetailsPane.APP_STATS_UPDATED_MESSAGE);
                mainHandler.sendEmptyMessageDelayed(AppDetailsPane.UPDATE_PACKAGE_STATS_MESSAGE,
                        AppDetailsPane.REFRESH_PERIOD_MSECS);
            }
        });
    }
    /**
     * Returns the shared holder itself, so get() on it always yields the most recent stored
     * result.
     */
    public AtomicReference<PackageStats> getAppStats()
    {
        return mPackageStats;
    }
}
