/*
 * Tests the account and legal settings screens. The account tests add or remove an AccountManager
 * account, then check the registration row text, the sync broadcast, which registration activity
 * starts, and what the disconnect receiver does. The legal tests fetch pages from a local HTTP
 * server started before each test and stopped after it. They check that the fetched text reaches
 * the read-text dialog's WebView, or that no page is shown once the server is gone. The music
 * terms test also checks that a click requested by intent is not taken once the activity's
 * declared permission is removed.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.webkit.WebView;

import com.amazon.bueller.settings.bueller.accounts.AccountDisconnectReceiver;
import com.amazon.bueller.settings.bueller.legal.BuellerLegalSettingsActivity;
import com.amazon.bueller.settings.bueller.legal.BuellerTermsOfUseSettingsActivity;
import com.amazon.bueller.settings.host.ScreenRunner;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.Supplier;

import legalpages.LegalPageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountLegalScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set to null when a test stops the server itself, so tearDown does not stop it a second time.
     */
    private HttpServer mPages;

    @Before
    public void setUp() throws Exception {
        mPages = LegalPageServer.start(LegalPageServer.DEFAULT_PORT);
        // The registration app has finished its first setup and turned its start screen off.
        mApp.getPackageManager().setComponentEnabledSetting(new ComponentName("com.amazon.tv.oobe",
                "com.amazon.tv.oobe.OOBEActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @After
    public void tearDown() {
        if (mPages != null) {
            mPages.stop(0);
        }
    }

    private static void await(Supplier<Boolean> done) throws Exception {
        ScreenRunner.await(done, 10);
    }

    private PreferenceActivity start(Class<?> screen) throws Exception {
        return (PreferenceActivity) ScreenRunner.start(new Intent(mApp, screen));
    }

    /**
     * Clicks through the preference screen's item handler as a list click would, then idles so the
     * click's effects run.
     */
    private static void click(PreferenceActivity screen, int row) {
        screen.getPreferenceScreen().onItemClick(screen.getListView(), null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        // After this the screens show the account name as the registration.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("pat@example.com", "com.amazon.account"));
    }

    @Test
    public void accountRowShowsTheRegistrationAndSyncBroadcasts() throws Exception {
        assertTrue(ScreenRunner.describe(start(BuellerAccountSettingsActivity.class)).contains("Row 0: Registration | Not registered\n"));
        signIn();
        PreferenceActivity account = start(BuellerAccountSettingsActivity.class);
        assertTrue(ScreenRunner.describe(account).contains("Row 0: Registration | Registered to pat@example.com\n"));
        account.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(account, 1);
        // Clicking row 1 sends the sync broadcast as the first broadcast.
        assertEquals("com.amazon.intent.SYNC", shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds the selected row's icon has rotated to 720 degrees, two full turns.
        assertEquals(720f, account.getListView().getSelectedView().findViewById(android.R.id.icon).getRotation(), 0f);
    }

    @Test
    public void registerAndDeregisterStartTheRegistrationApp() throws Exception {
        PreferenceActivity register = start(AmazonAccountSettingsActivity.class);
        // With no account, row 0 offers Register and is selected.
        assertTrue(ScreenRunner.describe(register).contains("Row 0: Register\nSelected"));
        click(register, 0);
        assertEquals("com.amazon.tv.oobe.RegistrationActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        signIn();
        PreferenceActivity deregister = start(AmazonAccountSettingsActivity.class);
        // Once signed in, row 0 asks for confirmation, and only the positive button starts
        // deregistration.
        click(deregister, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.amazon.tv.oobe.DeregistrationActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostAccountStartsRegistration() throws Exception {
        signIn();
        // The receiver starts nothing while an account remains, and starts registration once none
        // is left.
        new AccountDisconnectReceiver().onReceive(mApp, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        new AccountDisconnectReceiver().onReceive(mApp, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertEquals("com.amazon.tv.oobe.RegistrationActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebView shownPage(PreferenceActivity screen) {
        android.app.Fragment dialog = screen.getFragmentManager().findFragmentByTag("read text");
        // Returns null while the dialog or its view does not exist yet, so it can be used inside
        // await.
        return dialog == null || dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(com.amazon.bueller.settings.R.id.web_view);
    }

    @Test
    public void legalPageIsFetchedAndShownOrFailsQuietly() throws Exception {
        PreferenceActivity legal = start(BuellerLegalSettingsActivity.class);
        legal.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenRunner.describe(legal).contains("Details: Privacy Notice / Select to read Privacy Notice."));
        click(legal, 1);
        await(() -> shownPage(legal) != null);
        // The page text from the local server is loaded into the WebView as data with a base URL.
        assertTrue(shadowOf(shownPage(legal)).getLastLoadDataWithBaseURL().data.contains("The text of privacy."));

        // With the server stopped the fetch fails: the awaited loading dialog is dismissed and no
        // page dialog appears.
        mPages.stop(0);
        mPages = null;
        PreferenceActivity offline = start(BuellerLegalSettingsActivity.class);
        click(offline, 1);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shownPage(offline));
    }

    @Test
    public void musicTermsComeFromTheProviderAndAreClickedOnlyWhenTrusted() throws Exception {
        // Points the music terms address at the local server.
        Settings.Global.putString(mApp.getContentResolver(), "music_terms_of_use_uri", "http://localhost:8089/music_now.html");
        // The extras ask the screen to select the music terms entry and also to click it.
        Intent select = new Intent(mApp, BuellerTermsOfUseSettingsActivity.class)
                .putExtra("com.amazon.tv.settings.extras.select", "music_terms_of_use")
                .putExtra("com.amazon.tv.settings.extras.click", true);
        PreferenceActivity terms = (PreferenceActivity) ScreenRunner.start(new Intent(select));
        await(() -> shownPage(terms) != null);
        assertTrue(shadowOf(shownPage(terms)).getLastLoadDataWithBaseURL().data.contains("The text of music_now."));

        ActivityInfo declared = mApp.getPackageManager().getActivityInfo(
                new ComponentName(mApp, BuellerTermsOfUseSettingsActivity.class), 0);
        // With the permission gone from the declared activity, this start is untrusted. The latest
        // dialog stays the same one, so no loading dialog was opened and no click was taken.
        declared.permission = null;
        shadowOf(mApp.getPackageManager()).addOrUpdateActivity(declared);
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        PreferenceActivity untrusted = (PreferenceActivity) ScreenRunner.start(new Intent(select));
        // Once the provider's address is in, the row is selected and, were the click taken, its
        // loading dialog shown, in the same turn.
        await(() -> !ScreenRunner.describe(untrusted).contains("fallback URL"));
        assertTrue(ScreenRunner.describe(untrusted).contains("Selected: Music Terms of Use"));
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());

        // A request that reaches the running screen after the address is in selects the entry too.
        untrusted.setSelection(1);
        // Moving the selection away first shows that the new intent selects the entry again.
        shadowOf(Looper.getMainLooper()).idle();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .callActivityOnNewIntent(untrusted, new Intent(select));
        await(() -> ScreenRunner.describe(untrusted).contains("Selected: Music Terms of Use"));
    }
}
