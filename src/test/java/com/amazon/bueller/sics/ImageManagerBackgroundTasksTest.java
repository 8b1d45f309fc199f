/*
 * Tests the image cache's background logging and cleanup on files in a temporary folder whose
 * modification times set their age. The app-wide task manager is a singleton whose executor
 * outlives each test's application, so the After method shuts it down and clears it, keeping tasks
 * of one test from running into the next. The logging test polls the log through
 * ScreenRunner.await, since the task runs on another thread.
 */
package com.amazon.bueller.sics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.amazon.bueller.settings.host.ScreenRunner;
import com.amazon.sics.SicsCache;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

import com.amazon.bueller.launcher.util.BackgroundTaskManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerBackgroundTasksTest {
    /**
     * A new folder for each test, deleted after it, so file counts start from zero.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Stops the app-wide scheduler, so that no task of this test runs on after it. */
    @After
    public void stopBackgroundTasks() throws Exception {
        // The executor is private, so it is reached by reflection; a rename of the field breaks
        // this method, not the tests.
        Field executor = BackgroundTaskManager.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ExecutorService running = (ExecutorService) executor.get(BackgroundTaskManager.getInstance());
        if (running != null) {
            running.shutdownNow();
            // Fails the test if a task still runs 10 seconds after being interrupted.
            assertTrue(running.awaitTermination(10, TimeUnit.SECONDS));
            // Cleared so the singleton no longer holds the stopped executor.
            executor.set(BackgroundTaskManager.getInstance(), null);
        }
    }

    private File file(String name, long modified) throws Exception {
        File file = tmp.newFile(name);
        // Modification times are milliseconds since the epoch; only their order matters, with 1000
        // the oldest.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void loggingCountsImagesByStateAndFiles() throws Exception {
        SicsCache cache = new SicsCache();
        cache.addImage(file("a", 1000), SicsImageState.Available);
        cache.addImage(file("b", 2000), SicsImageState.Downloaded);
        file("c", 3000);
        // Log.isLoggable accepts tags of at most 23 characters, so the tag is cut to that length
        // here, while the log lines are read below under the full tag.
        ShadowLog.setLoggable("ImageManagerBackgroundT", Log.DEBUG);

        new ImageManagerBackgroundTasks(mApp, new ImageManager(cache, tmp.getRoot().getPath()), "covers")
                .scheduleRecurringLoggingTask(10);

        // One Available and one Downloaded image are cached, and the folder holds three files,
        // counting "c", which the cache does not know.
        String expected = "covers Available:1 Downloaded:1 NotLoaded:0 CacheFolderCount:3";
        ScreenRunner.await(() -> ShadowLog.getLogsForTag("ImageManagerBackgroundTasks").stream()
                .anyMatch(l -> l.msg.equals(expected)), 10);
    }

    @Test
    public void cleanupUnloadsOldImagesNotRequestedAndDeletesUnknownFiles() throws Exception {
        SicsCache cache = new SicsCache();
        File kept = file("kept", 1000);
        File unloaded = file("unloaded", 2000);
        File unknown = file("unknown", 3000);
        File newest = file("newest", 4000);
        cache.addImage(kept, SicsImageState.Available);
        cache.addImage(unloaded, SicsImageState.Downloaded);
        cache.addImage(newest, SicsImageState.Downloaded);

        ImageManagerBackgroundTasks tasks =
                new ImageManagerBackgroundTasks(mApp, new ImageManager(cache, tmp.getRoot().getPath()), "covers");
        // With 4 the cleanup returns true and with 2 false; the idle then runs work it posted to
        // the main looper before the files are checked.
        assertTrue(tasks.doCacheCleanup(4));
        assertFalse(tasks.doCacheCleanup(2));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(kept.exists());
        assertFalse(unloaded.exists());
        assertFalse(unknown.exists());
        assertTrue(newest.exists());
        // Afterwards one image is counted as NotLoaded in the Request progress.
        assertEquals(1, SicsUtils.getSicsCacheSize(cache, SicsOperationProgress.Request, SicsImageState.NotLoaded));
    }
}
