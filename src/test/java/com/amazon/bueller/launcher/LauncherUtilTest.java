/*
 * Exercises launcher utilities one at a time: object pools, a runnable that tracks whether it is
 * posted, pseudo-visibility on views, animation values read from resources, the free-time and demo
 * flags read from system settings, and the resource image loader that writes a drawable to a file.
 * Timed behaviour is driven by idling the main looper for a set time, and the loader's background
 * work is waited for through ScreenRunner.await.
 */
package com.amazon.bueller.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.util.AnimValuesUI;
import com.amazon.bueller.launcher.util.BoundedPool;
import com.amazon.bueller.launcher.util.FinitePool;
import com.amazon.bueller.launcher.util.FreeTimeUtil;
import com.amazon.bueller.launcher.util.PseudoVisibilityUtils;
import com.amazon.bueller.launcher.util.Releasable;
import com.amazon.bueller.launcher.util.ResourceImageLoader;
import com.amazon.bueller.launcher.util.TrackedRunnable;
import com.amazon.bueller.launcher.util.TvDemoManager;
import com.amazon.bueller.settings.host.ScreenRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherUtilTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Counts release calls, so a test can tell whether a pool released an item instead of keeping
     * it.
     */
    static class Item implements Releasable {
        int released;

        @Override
        public void release() {
            released++;
        }
    }

    @Test
    public void poolsHandOutTakeBackAndDropPastTheirSize() {
        // A pool of size one that creates new Objects through the supplier when it is empty.
        FinitePool<Object> finite = new FinitePool<Object>(1, Object::new);
        Object first = finite.acquire();
        finite.release(first);
        // The pool already holds first, so this object is past its size and is not kept. The next
        // acquire returns first, and the one after that creates a new object.
        finite.release(new Object());
        assertSame(first, finite.acquire());
        assertNotSame(first, finite.acquire());

        // Built with 0 and 1, with create overridden; the asserts below show that it keeps at most
        // one returned item.
        BoundedPool<Item> bounded = new BoundedPool<Item>(0, 1) {
            @Override
            protected Item create() {
                return new Item();
            }
        };
        Item kept = bounded.acquire();
        Item dropped = bounded.acquire();
        bounded.release(kept);
        // kept already fills the pool, so dropped is past the bound: its counter goes to one,
        // while kept is never released and comes back on the next acquire.
        bounded.release(dropped);
        assertEquals(0, kept.released);
        assertEquals(1, dropped.released);
        assertSame(kept, bounded.acquire());
    }

    @Test
    public void trackedRunnablePostsOnceAndCancels() {
        final int[] runs = new int[1];
        TrackedRunnable runnable = new TrackedRunnable() {
            @Override
            public void run() {
                // super.run lets the base class see the run; afterwards isPosted reads false.
                super.run();
                runs[0]++;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        runnable.post(handler, 100);
        // Posting again while the first post is pending does not add a second run, so after 200 ms
        // of idle time the count is one.
        runnable.post(handler, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, runs[0]);
        assertFalse(runnable.isPosted());

        // Cancelling before the 100 ms delay has passed stops the run, so the count stays at one.
        runnable.post(handler, 100);
        runnable.cancel(handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, runs[0]);
    }

    @Test
    public void pseudoVisibilityOverridesTheViewsOwnAndTellsItsListener() {
        final List<Boolean> told = new ArrayList<Boolean>();
        // Implementing the listener on the view itself lets PseudoVisibilityUtils report changes
        // to it.
        class ListeningView extends View implements PseudoVisibilityUtils.Listener {
            ListeningView() {
                super(mApp);
            }

            @Override
            public void onPseudoVisibilityChanged(View view, boolean isVisible) {
                told.add(isVisible);
            }
        }
        View view = new ListeningView();
        // With no pseudo-visibility set, getViewIsVisible follows the view's own INVISIBLE state.
        view.setVisibility(View.INVISIBLE);
        assertFalse(PseudoVisibilityUtils.getViewIsVisible(view));
        // Setting pseudo-visibility to true overrides INVISIBLE and tells the listener exactly
        // once, with true.
        PseudoVisibilityUtils.setViewIsVisible(view, true);
        assertTrue(PseudoVisibilityUtils.getViewIsVisible(view));
        assertEquals(List.of(true), told);
    }

    @Test
    public void animValuesAreRegisteredFromResources() {
        // init loads the animation values from the app's resources into the
        // LauncherLibrarySettings singleton, which getAnimInt then reads by key.
        AnimValuesUI.init(mApp);
        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();
        assertEquals(500, settings.getAnimInt(AnimValuesUI.ZOOM_LIST_DURATION_MS));
        assertEquals(250, settings.getAnimInt(AnimValuesUI.ONE_D_TO_LIST_FADE_DURATION));
        assertEquals(250, settings.getAnimInt(AnimValuesUI.BREADCRUMB_VANISH_DURATION));
        assertEquals(300, settings.getAnimInt(AnimValuesUI.BREADCRUMB_APPEAR_DURATION));
    }

    @Test
    public void freeTimeAndDemoModeFollowTheirSettings() {
        assertFalse(FreeTimeUtil.isInFreeTime(mApp));
        assertFalse(FreeTimeUtil.isFreeTimeRebooted(mApp));
        assertFalse(TvDemoManager.isDemo(mApp));

        // These three settings turn on free time, the free-time reboot state and retail demo mode;
        // with default settings all three read false.
        Settings.Secure.putString(mApp.getContentResolver(), "SAFEMODE_STATE", "SAFEMODE");
        Settings.Global.putInt(mApp.getContentResolver(), "LAST_KNOWN_USER_ID", 10);
        Settings.Secure.putInt(mApp.getContentResolver(), "tv_retail_demo_mode", 1);
        assertTrue(FreeTimeUtil.isInFreeTime(mApp));
        assertTrue(FreeTimeUtil.isFreeTimeRebooted(mApp));
        assertTrue(TvDemoManager.isDemo(mApp));

        // clearFreeTimeMode resets the reboot state; isInFreeTime is not checked after it.
        FreeTimeUtil.clearFreeTimeMode(mApp);
        assertFalse(FreeTimeUtil.isFreeTimeRebooted(mApp));
    }

    @Test
    public void resourceImageLoaderWritesTheFileThenCallsBack() throws Exception {
        ResourceImageLoader loader = ResourceImageLoader.getInstance(mApp);
        // The key is the file path returned by getPath, which the test later opens as a File.
        String key = loader.getPath("tile.png");
        loader.register(key, R.drawable.loading_tile_bg);
        assertEquals(ResourceImageLoader.State.REGISTERED, loader.getImageState(key));

        final List<String> loaded = new ArrayList<String>();
        // load reports the key through its callback once the file is written, so the test polls
        // through ScreenRunner.await with a limit of 10 rather than asserting at once.
        loader.load(key, loaded::add);
        ScreenRunner.await(() -> !loaded.isEmpty(), 10);
        assertEquals(List.of(key), loaded);
        // After the callback the file has content, and the state has moved from REGISTERED to
        // READY.
        assertTrue(new File(key).length() > 0);
        assertEquals(ResourceImageLoader.State.READY, loader.getImageState(key));
        assertTrue(loader.isResourceImage(key));
    }
}
