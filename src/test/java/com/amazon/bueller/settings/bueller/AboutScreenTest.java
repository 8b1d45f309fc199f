/*
 * Drives the About settings screen through ScreenRunner and reads its rows and detail pane back as
 * text. The first test seeds storage stats, an Ethernet connection with static addressing and two
 * paired controllers, then checks each pane by selecting its row. The other two tests offer an
 * update through global settings. One follows the update row through download and install; the
 * other follows a failed download whose result and wait reason are shown.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.eth.EthernetConfiguration;
import android.net.eth.TIEthernetManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.amazon.bueller.settings.host.ScreenRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Polls the condition through ScreenRunner.await with a limit of 10.
     */
    private static void await(Supplier<Boolean> done) throws Exception {
        ScreenRunner.await(done, 10);
    }

    private PreferenceActivity start() throws Exception {
        return (PreferenceActivity) ScreenRunner.start(new Intent(mApp, BuellerAboutSettingsActivity.class));
    }

    /**
     * Selecting a row and idling the looper lets the detail pane update before the screen is
     * described.
     */
    private static String shown(PreferenceActivity about, int row) {
        about.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ScreenRunner.describe(about);
    }

    @Test
    public void panesShowStorageNetworkAndControllers() throws Exception {
        // 2000 blocks in all and 500 available. At the shadow's 4096-byte blocks that is 8,192,000
        // and 2,048,000 bytes, shown as 8.19 MB and 2.05 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 500, 500);
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ethernet);
        EthernetConfiguration config = new EthernetConfiguration();
        config.setIpAssignment(EthernetConfiguration.IPAssignment.STATIC);
        config.setIfaceAddress(InetAddress.getByName("192.0.2.50"));
        config.setGateway(InetAddress.getByName("192.0.2.1"));
        // A prefix length of 24 is shown as the subnet mask 255.255.255.0.
        config.setPrefixLength(24);
        config.setDNSaddress(InetAddress.getByName("192.0.2.53"));
        ((TIEthernetManager) mApp.getSystemService("ethernet")).updateIfaceConfiguration(config);
        Uri devices = Uri.parse("content://com.amazon.device.controller.provider/device");
        // Each address is inserted both under discovered/1 and directly under the devices URI;
        // with two addresses the controllers pane reports 2 paired.
        for (String address : new String[] { "00:11:22:33:44:55", "00:11:22:33:44:66" }) {
            ContentValues remote = new ContentValues();
            remote.put("address", address);
            mApp.getContentResolver().insert(Uri.withAppendedPath(devices, "discovered/1"), remote);
            mApp.getContentResolver().insert(devices, remote);
        }

        PreferenceActivity about = start();
        // The storage text may appear only after the screen has started, so the test polls instead
        // of asserting once.
        await(() -> shown(about, 0).contains("Storage / 2.05 MB available of 8.19 MB"));
        String network = shown(about, 1);
        assertTrue(network, network.contains("IP address / 192.0.2.50 / Gateway / 192.0.2.1 / Subnet mask / "
                + "255.255.255.0 / DNS / 192.0.2.53"));
        // The MAC address is checked only for its shape: six groups of two upper-case hex digits,
        // joined by colons.
        assertTrue(network, network.matches("(?s).*Ethernet MAC address / ([0-9A-F]{2}:){5}[0-9A-F]{2}\\b.*"));
        assertTrue(shown(about, 2).contains("Details: 2 controllers are paired."));
    }

    @Test
    public void updateIsFoundDownloadedAndInstalled() throws Exception {
        Settings.Global.putString(mApp.getContentResolver(), "ota_offered_version", "2.0");
        PreferenceActivity about = start();
        about.setSelection(3);
        // Clicking row 3 starts the check. The row then shows Cancel while downloading and Install
        // once the download is done.
        about.getPreferenceScreen().onItemClick(about.getListView(), null, 3, 0);
        await(() -> ScreenRunner.describe(about).contains("Row 3: Cancel System Update"));
        await(() -> ScreenRunner.describe(about).contains("Row 3: Install System Update"));
        assertTrue(ScreenRunner.describe(about).contains("Version / 2.0"));
        // A second click installs the update; the row goes back to Check, and the installed
        // version setting becomes 2.0.
        about.getPreferenceScreen().onItemClick(about.getListView(), null, 3, 0);
        await(() -> ScreenRunner.describe(about).contains("Details: Installing"));
        await(() -> ScreenRunner.describe(about).contains("Row 3: Check for System Update"));
        assertEquals("2.0", Settings.Global.getString(mApp.getContentResolver(), "ota_installed_version"));
    }

    @Test
    public void failedDownloadShowsItsReasons() throws Exception {
        // The screen's background tasks wait here and run in rounds, between runs of the looper.
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Background tasks are collected in the list instead of running, so the loop below runs
        // them in rounds with one second of looper time between rounds.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Settings.Global.putString(mApp.getContentResolver(), "ota_offered_version", "2.0");
        Settings.Global.putString(mApp.getContentResolver(), "ota_download_result", "Failed");
        // With a failed download result and these wait reasons, the debug line shows the result
        // and LowStorage and ends there.
        Settings.Global.putString(mApp.getContentResolver(), "ota_install_wait_reasons",
                "LowStorage,Charging:SilentInstallBlocker");
        PreferenceActivity about = start();
        about.setSelection(3);
        about.getPreferenceScreen().onItemClick(about.getListView(), null, 3, 0);
        // Twenty rounds give the chain of tasks and delayed messages time to reach the failed
        // state.
        for (int round = 0; round < 20; round++) {
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        String shown = ScreenRunner.describe(about);
        assertTrue(shown, shown.contains("Row 3: System Update Failed"));
        assertTrue(shown, shown.contains("Debug error code / Failed; LowStorage\n"));
    }
}
