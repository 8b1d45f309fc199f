package com.amazon.bueller.sics;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.bueller.launcher.util.BackgroundTaskManager;
import com.amazon.bueller.launcher.util.ServiceRequestPriority;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Performs the background tasks needed to manage the SICS cache and log its contents.
 */
public class ImageManagerBackgroundTasks {
    private final static String TAG = ImageManagerBackgroundTasks.class.getSimpleName();

    /**
     * The handler is bound to the looper of the thread that constructs this object, so cleanups
     * are posted to that thread, and that thread must have a Looper.
     */
    private final Handler mImageManagerThreadHandler = new Handler();
    private final ConditionVariable mCondition = new ConditionVariable();
    /**
     * One instance is reused for every cleanup, and each init replaces the file list and limit it
     * holds.
     */
    private final CacheCleanupRunnable mCacheCleanupRunnable = new CacheCleanupRunnable();

    private final ImageManager mImageManager;
    private final String mName;

    /**
     * Creates the background task helper for this client's SICS cache and initializes the background task manager.
     *
     * @param context
     *            The context used to initialize the background task manager
     * @param imageManager
     *            The image manager whose cache is maintained
     * @param name
     *            The name of this file loader. Added to the log output to ease identification.
     */
    public ImageManagerBackgroundTasks(Context context, ImageManager imageManager, String name) {
        this.mImageManager = imageManager;
        this.mName = name;
        BackgroundTaskManager.getInstance().initialize(context);
    }

    /**
     * Initializes the background log capture task to monitor the contents of the SICS cache over the
     * application lifetime
     *
     * @param sicsCacheLogInterval
     *            The interval between logging the current SICS cache contents
     */
    public void scheduleRecurringLoggingTask(long sicsCacheLogInterval) {
        BackgroundTaskManager.getInstance()
                .registerBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        doLogging();
                    }
                }, sicsCacheLogInterval, sicsCacheLogInterval);
    }

    /**
     * Initializes the background cache clean up task which compares the number of files in the cache directory
     * to the maximum cache size allowed, then clears the oldest content if the cache size is exceeded.
     *
     * @param sicsCacheCleanupDelay
     *            The delay (after registration) until initiating the cache cleanup
     * @param maxFilesCount
     *            The largest number of files allowed in the cache directory without triggering cleanup.
     */
    public void scheduleCacheCleanupTask(long sicsCacheCleanupDelay, final int maxFilesCount) {
        BackgroundTaskManager.getInstance()
                .registerBackgroundTask(new Runnable() {
                    @Override
                    public void run() {
                        // The wait below can last up to ten minutes and waits on a posted
                        // runnable, so running this on the main thread would block the UI.
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            throw new RuntimeException("Image disk cleanup should be run from background thread");
                        }
                        if (!doCacheCleanup(maxFilesCount)) {
                            // Waits until the posted cleanup opens the condition, or ten minutes
                            // at most, so this task does not finish before the cleanup does.
                            mCondition.block(TimeUnit.MINUTES.toMillis(10));
                        }
                    }
                }, sicsCacheCleanupDelay);
    }

    /**
     * Logs the SICS cache sizes per image state and the number of files in the cache directory.
     */
    private void doLogging() {
        // The directory walk below is skipped entirely unless debug logging is enabled.
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            final ISicsCache cache = mImageManager.getSicsCache();
            final int available = SicsUtils.getSicsCacheSize(cache, SicsOperationProgress.Current, SicsImageState.Available);
            final int downloaded = SicsUtils.getSicsCacheSize(cache, SicsOperationProgress.Current, SicsImageState.Downloaded);
            final int noneLoaded = SicsUtils.getSicsCacheSize(cache, SicsOperationProgress.Current, SicsImageState.NotLoaded);
            // This counts every file in every subdirectory of the cache directory, not only SICS
            // entries.
            final int cachedSicsCount = getAllCachedFilesFromOldestToNewest().size();

            Log.d(TAG, String.format("%s Available:%d Downloaded:%d NotLoaded:%d CacheFolderCount:%d", mName, available, downloaded, noneLoaded, cachedSicsCount));
        }
    }

    /**
     * The modification time is read once, so sort keys cannot change during the sort and break the
     * comparator contract.
     */
    private class CachedFile {
        public File mFile;
        public long mCachedLastModified;

        public CachedFile(File file) {
            mFile = file;
            mCachedLastModified = file.lastModified();
        }
    }

    private ArrayList<CachedFile> getAllCachedFilesFromOldestToNewest() {
        // Both filters accept everything, so all subdirectories are walked, and only files are
        // returned.
        Collection<File> fileList = FileUtils.listFiles(new File(this.mImageManager.getCacheDir()), TrueFileFilter.INSTANCE,
                TrueFileFilter.INSTANCE);

        ArrayList<CachedFile> sortedFiles = new ArrayList<CachedFile>(fileList.size());
        for (File f : fileList) {
            sortedFiles.add(new CachedFile(f));
        }

        Collections.sort(sortedFiles, new Comparator<CachedFile>() {
            @Override
            public int compare(CachedFile cachedFile, CachedFile cachedFile1) {
                // Ascending order puts the oldest file first. Equal times keep the listing order
                // because the sort is stable.
                return Long.compare(cachedFile.mCachedLastModified, cachedFile1.mCachedLastModified);
            }
        });

        return sortedFiles;
    }

    /**
     * Posts a cleanup of the oldest cached files if the cache holds more than {@code maxFilesCount} files.
     *
     * @return true if no cleanup was needed, false if a cleanup was posted
     */
    public boolean doCacheCleanup(int maxFilesCount) {
        ArrayList<CachedFile> cachedFiles = getAllCachedFilesFromOldestToNewest();

        // For example, 120 files with a maximum of 100 gives 20. Zero or a negative value means
        // nothing is posted.
        int filesToDelete = cachedFiles.size() - maxFilesCount;
        if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, mName + " Beginning cache cleanup check with " + cachedFiles.size() + " files in cache.");
        }
        if (filesToDelete > 0) {
            mCacheCleanupRunnable.init(cachedFiles, maxFilesCount);
            // The condition is closed before posting, so the runnable cannot open it first and
            // leave a later wait blocked until the timeout.
            mCondition.close();
            mImageManagerThreadHandler.post(mCacheCleanupRunnable);
            return false;
        }
        return true;
    }

    private class CacheCleanupRunnable implements Runnable {
        private ArrayList<CachedFile> mFiles;
        private int mMaxFiles;

        public void init(ArrayList<CachedFile> files, int maxFiles) {
            mFiles = files;
            mMaxFiles = maxFiles;
        }

        public void run() {
            try {
                doCleanup();
            } finally {
                // Opening in finally releases the waiting background task even if the cleanup
                // throws.
                mCondition.open();
            }
        }

        private void doCleanup() {
            long startTime = System.nanoTime();
            // This is clamped to zero in case the list holds no more files than the maximum.
            int filesToDelete = Math.max(0, mFiles.size() - mMaxFiles);
            if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, mName + " Cleaning up " + filesToDelete
                        + " cached files beyond max cache size of " + mMaxFiles);
            }
            // All unload requests made in the loop are grouped in one transaction, which is
            // committed after the loop.
            mImageManager.startTransaction("CacheCleanupRunnable");
            int numFilesDeleted = 0;
            int numFilesSicsUnloaded = 0;
            // The loop goes from oldest to newest and stops once enough files are handled. Images
            // requested as Available are skipped and do not count, so fewer files than planned may
            // be handled.
            for (int i=0, l=mFiles.size(); i<l && filesToDelete>0; i++) {
                CachedFile file = mFiles.get(i);
                IFileIdentifier imageId = mImageManager.getImageIdFromDownloadPath(file.mFile.getPath());
                if (imageId != null) {
                    // unload images that are not requested as available
                    ISicsImage sicsImage = mImageManager.getSicsImage(imageId);
                    if (sicsImage != null &&
                        sicsImage.getImageState(SicsOperationProgress.Request) != SicsImageState.Available) {
                        // The file is counted toward filesToDelete, but it is not deleted here.
                        mImageManager.loadImage(imageId, SicsImageState.NotLoaded, ServiceRequestPriority.LOW);
                        --filesToDelete;
                        ++numFilesSicsUnloaded;
                    }
                } else {
                    // if imageId for this file was null, delete the file and move on
                    --filesToDelete;
                    ++numFilesDeleted;
                    file.mFile.delete();
                }
            }
            mImageManager.commitTransaction();
            // Nanoseconds are divided by 1,000,000, so 2,500,000 ns is logged as 2ms.
            Log.d(TAG, String.format("%s CacheCleanupRunnable done. numFilesDeleted=%d numFilesSicsUnloaded=%d duration=%dms",
                    mName, numFilesDeleted, numFilesSicsUnloaded,
                    (System.nanoTime() - startTime) / (1000 * 1000)));
        }
    }
}
