/*
 * Stand-in for the client library of the device's system-update (OTA) service and for its update
 * server. What the server offers is read from the global settings: ota_offered_version (the OS
 * version on offer; none when absent or already installed), ota_offered_release_notes,
 * ota_download_result (the state a download ends in, Downloaded unless set, e.g. Failed) and
 * ota_install_wait_reasons (comma-separated reasons, each "Name" or "Name:Severity"). A download
 * reports its progress to the listener on the main thread, a step every half second; an install
 * reports Installing, then Installed. The dates of the last check and the last install are kept
 * in the global settings too. One service serves each application.
 */
package com.amazon.dcp.ota;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class OTAController {
    private static final long STEP_MS = 500;
    private static final int PROGRESS_STEP = 25;
    private static final Map<Context, Service> sServices = new WeakHashMap<Context, Service>();

    public interface UpdateStatusListener {
        void onStatusUpdate(Status status);

        class Status {
            public enum State {
                Downloading,
                Downloaded,
                Installing,
                Installed,
                Complete,
                DownloadPaused,
                Unknown,
                Failed,
                Deduped
            }

            private final State mState;
            private final float mDownloadProgress;

            Status(State state, float downloadProgress) {
                mState = state;
                mDownloadProgress = downloadProgress;
            }

            public State getState() {
                return mState;
            }

            /** Percent downloaded. */
            public float getDownloadProgress() {
                return mDownloadProgress;
            }
        }
    }

    /** The update service's state: the update in progress and who listens to it. */
    private static class Service {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        final ContentResolver mResolver;
        UpdateManifest mActive;
        final List<UpdateStatusListener> mListeners = new ArrayList<UpdateStatusListener>();

        Service(ContentResolver resolver) {
            mResolver = resolver;
        }
    }

    private final Service mService;

    public OTAController(Context context) {
        synchronized (sServices) {
            Service service = sServices.get(context.getApplicationContext());
            if (service == null) {
                service = new Service(context.getContentResolver());
                sServices.put(context.getApplicationContext(), service);
            }
            mService = service;
        }
    }

    public void close() {
        synchronized (mService) {
            mService.mListeners.clear();
        }
    }

    private String setting(String name) {
        return Settings.Global.getString(mService.mResolver, name);
    }

    public List<UpdateManifest> getActiveUpdates(UpdateType[] types) {
        synchronized (mService) {
            return mService.mActive == null ? Collections.<UpdateManifest>emptyList()
                    : Collections.singletonList(mService.mActive);
        }
    }

    /** Asks the server for an update; one on offer becomes the active update. */
    public List<UpdateManifest> checkForUpdates(UpdateCheckReason reason, UpdateType[] types) {
        Settings.Global.putLong(mService.mResolver, "ota_last_check", System.currentTimeMillis());
        String offered = setting("ota_offered_version");
        synchronized (mService) {
            if (mService.mActive == null && offered != null && !offered.equals(setting("ota_installed_version"))) {
                mService.mActive = new UpdateManifest(new Update(offered, setting("ota_offered_release_notes")));
            }
        }
        return getActiveUpdates(types);
    }

    /** Adds the listener; an update not yet downloaded starts downloading. */
    public void registerUpdateStatusListener(final UpdateManifest manifest, UpdateStatusListener listener) {
        synchronized (mService) {
            mService.mListeners.add(listener);
        }
        if (manifest.mDownloaded) {
            report(manifest, 0, UpdateStatusListener.Status.State.Downloaded, 100);
            return;
        }
        for (int progress = 0; progress <= 100; progress += PROGRESS_STEP) {
            report(manifest, progress / PROGRESS_STEP * STEP_MS, UpdateStatusListener.Status.State.Downloading, progress);
        }
        String result = setting("ota_download_result");
        final UpdateStatusListener.Status.State end = result == null
                ? UpdateStatusListener.Status.State.Downloaded : UpdateStatusListener.Status.State.valueOf(result);
        mService.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manifest.mDownloaded = end == UpdateStatusListener.Status.State.Downloaded;
                deliver(manifest, new UpdateStatusListener.Status(end, 100));
            }
        }, (100 / PROGRESS_STEP + 1) * STEP_MS);
    }

    public void unregisterStatusListener(UpdateStatusListener listener) {
        synchronized (mService) {
            mService.mListeners.remove(listener);
        }
    }

    public void startInstallUpdates(final UpdateManifest manifest) {
        report(manifest, STEP_MS, UpdateStatusListener.Status.State.Installing, 100);
        mService.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (deliver(manifest, new UpdateStatusListener.Status(UpdateStatusListener.Status.State.Installed, 100))) {
                    synchronized (mService) {
                        mService.mActive = null;
                    }
                    Settings.Global.putString(mService.mResolver, "ota_installed_version",
                            manifest.getUpdates().get(0).getPackageVersionName());
                    Settings.Global.putLong(mService.mResolver, "ota_last_os_install", System.currentTimeMillis());
                }
            }
        }, 2 * STEP_MS);
    }

    /** Drops the update; its pending reports are not delivered. */
    public void cancelUpdates(UpdateManifest manifest) {
        synchronized (mService) {
            if (mService.mActive == manifest) {
                mService.mActive = null;
            }
        }
    }

    public List<OTAInstallWaitReason> getReasonsNotToInstallUpdates(UpdateManifest manifest) {
        List<OTAInstallWaitReason> reasons = new ArrayList<OTAInstallWaitReason>();
        String setting = setting("ota_install_wait_reasons");
        if (setting != null) {
            for (String reason : setting.split(",")) {
                String[] parts = reason.split(":");
                reasons.add(new OTAInstallWaitReason(parts[0], parts.length > 1
                        ? OTAInstallWaitReason.Severity.valueOf(parts[1]) : OTAInstallWaitReason.Severity.InstallBlocker));
            }
        }
        return reasons;
    }

    public Date getLastCheckDate() {
        return date("ota_last_check");
    }

    public Date getLastOSInstallationDate() {
        return date("ota_last_os_install");
    }

    private Date date(String name) {
        long time = Settings.Global.getLong(mService.mResolver, name, 0);
        return time == 0 ? null : new Date(time);
    }

    /** Reports the status to the listeners after delayMs, while the update is still active. */
    private void report(final UpdateManifest manifest, long delayMs, UpdateStatusListener.Status.State state,
            float progress) {
        final UpdateStatusListener.Status status = new UpdateStatusListener.Status(state, progress);
        mService.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(manifest, status);
            }
        }, delayMs);
    }

    /** Tells the listeners the status if the update is still active, and returns whether it is. */
    private boolean deliver(UpdateManifest manifest, UpdateStatusListener.Status status) {
        List<UpdateStatusListener> listeners;
        synchronized (mService) {
            if (mService.mActive != manifest) {
                return false;
            }
            listeners = new ArrayList<UpdateStatusListener>(mService.mListeners);
        }
        for (UpdateStatusListener listener : listeners) {
            listener.onStatusUpdate(status);
        }
        return true;
    }
}
