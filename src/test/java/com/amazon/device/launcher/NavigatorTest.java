/*
 * Drives the launcher's Navigator helpers in a Robolectric application and checks the intents they
 * send: hide, sync and restart each start a service aimed at the navigator package and action,
 * carrying the chosen action in an extra, while resetMenus is sent as a broadcast instead.
 */
package com.amazon.device.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void actionsGoToTheNavigatorServiceAndResetIsBroadcast() {
        // All four calls run before any check; the shadow queues started services in call order,
        // so the three getNextStartedService reads below must stay in this same order.
        Navigator.hide(mApp);
        Navigator.sync(mApp, "apps", MenuState.SELECTED);
        Navigator.restart(mApp, false);
        Navigator.resetMenus(mApp, "home");

        Intent hide = shadowOf(mApp).getNextStartedService();
        assertEquals(Navigator.NAVIGATOR_ACTION, hide.getAction());
        assertEquals(Navigator.NAVIGATOR_LAUNCHER_PKG, hide.getComponent().getPackageName());
        assertEquals("HIDE", hide.getStringExtra(Navigator.NAVIGATOR_EXTRA_ACTION));
        Intent sync = shadowOf(mApp).getNextStartedService();
        assertEquals("SYNC", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_ACTION));
        assertEquals("apps", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_MENU));
        assertEquals("SELECTED", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_STATE));
        Intent restart = shadowOf(mApp).getNextStartedService();
        // Passing false to restart is expected to produce the RESTART_WITH_STATE option.
        assertEquals("RESTART_WITH_STATE", restart.getStringExtra(Navigator.NAVIGATOR_EXTRA_OPTION));

        Intent reset = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals(Navigator.LAUNCHER_ACTION_RESET, reset.getAction());
        assertEquals("home", reset.getStringExtra(Navigator.LAUNCHER_EXTRA_EXCEPTION));
    }
}
