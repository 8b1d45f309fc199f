/*
 * Tests the network settings screen by driving it as a remote would: start seeds Wi-Fi with one
 * saved network and a set of scan results, and the helpers select and click list rows and type
 * into the keyboard form through its key listener. Results are checked through
 * ScreenRunner.describe and through the Wi-Fi and ethernet configurations saved by the screen. The
 * shadows in the host package make connect, forget and the ethernet service behave as on the
 * device, so each step runs to its end within the test. Each test starts from a new application,
 * so saved networks never carry over.
 */
package com.amazon.bueller.settings.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.eth.EthernetConfiguration;
import android.net.eth.TIEthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.tv.view.inputmethod.BuellerKeyboard;

import com.amazon.bueller.settings.host.ScreenRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Taken from the application of this test, so it is the same Wi-Fi manager the screen gets.
     */
    private final WifiManager mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);

    /**
     * The BSSID's last byte is the SSID's length plus 16 in hex: "Cafe" gives 4 + 16 = 20, so
     * "02:00:00:00:00:14".
     */
    private static ScanResult scan(String ssid, String caps, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(ssid.length() + 16);
        result.capabilities = caps;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    /**
     * The SSID is stored in quotes, as configured networks keep it, which is why configured
     * compares against a quoted name.
     */
    private PreferenceActivity start() throws Exception {
        mWifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        mWifi.addNetwork(home);
        // The six results: open Cafe, the saved Home, secured Office, one with an empty SSID, an
        // ad-hoc Party and an enterprise Corp; the first test expects only Home, Office and Cafe
        // among the rows.
        shadowOf(mWifi).setScanResults(Arrays.asList(scan("Cafe", "[ESS]", -80), scan("Home", "[WPA2-PSK-CCMP][ESS]", -70),
                scan("Office", "[WPA2-PSK-CCMP][ESS]", -50), scan("", "[ESS]", -40), scan("Party", "[IBSS]", -40),
                scan("Corp", "[WPA2-EAP-CCMP][ESS]", -40)));
        PreferenceActivity network = (PreferenceActivity) ScreenRunner.start(
                new Intent(mApp, BuellerNetworkSettingsActivity.class));
        // The screen reads scan results when this broadcast arrives, and the idle below runs its
        // receiver before the screen is returned.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row is selected first, as a remote would, and the looper run so the selection settles;
     * the click then goes to the list position, with a null view.
     */
    private static void click(PreferenceActivity screen, int row) {
        screen.setSelection(row);
        idle();
        screen.getPreferenceScreen().onItemClick(screen.getListView(), null, row, 0);
        idle();
    }

    /** The keyboard form on screen, through the listener of its keyboard. */
    private static KeyboardView.OnKeyboardActionListener form(Activity screen) {
        // The form must be on screen; without the container findViewById returns null and the loop
        // throws.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.wizard_container_root);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof KeyboardView) {
                return ReflectionHelpers.callInstanceMethod(form.getChildAt(i), "getOnKeyboardActionListener");
            }
        }
        throw new AssertionError("no keyboard");
    }

    /** Types text into the form's field and goes to the next field. */
    private static void enter(Activity screen, String text) {
        KeyboardView.OnKeyboardActionListener keys = form(screen);
        // Each character is sent with its char value as the key code; the next-field key then
        // submits the field, and an empty text sends only that key.
        for (char c : text.toCharArray()) {
            keys.onKey(c, null);
        }
        keys.onKey(BuellerKeyboard.KEYCODE_NEXT_FIELD, null);
    }

    private static String formText(Activity screen, int child) {
        // Tests read child 0 as the step's prompt and child 1 as its message line.
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.wizard_container_root)).getChildAt(child))
                .getText().toString();
    }

    /** Joins the other network Lab, secured, with its password, and goes on to its IP address. */
    private static void toIpAddress(PreferenceActivity network) {
        // Row 5 is Join Other Network in the list seeded by start.
        click(network, 5);
        enter(network, "Lab");
        form(network).onKey(BuellerKeyboard.KEYCODE_INITIAL_OPTION - 2, null);
        enter(network, "secret123");
        // The advanced-field key leads on to the IP address step instead of connecting at once.
        form(network).onKey(BuellerKeyboard.KEYCODE_ADVANCED_FIELD, null);
    }

    /** The connectivity service reports a connected ethernet network, which is returned. */
    private NetworkInfo ethernetConnected() {
        // The network is registered under the ethernet type but not made active; callers that need
        // it active set that themselves.
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ethernet);
        return ethernet;
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : mWifi.getConfiguredNetworks()) {
            // The name is matched with quotes added; null means no saved network has that name,
            // which tests use to prove one was forgotten.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void listsAccessPointsSavedFirstThenBySignal() throws Exception {
        String shown = ScreenRunner.describe(start());
        // Saved Home comes first despite its weaker signal (-70), then Office (-50) ahead of Cafe
        // (-80).
        assertTrue(shown, shown.contains("Row 0: Wired (Ethernet)\nRow 1: Home [off]\nRow 2: Office [off]\n"
                + "Row 3: Cafe [off]\nRow 4: Rescan\nRow 5: Join Other Network\n"));
    }

    @Test
    public void savedNetworkConnectsAtOnceAndTheScreenOpenedOfflineCloses() throws Exception {
        // With no active network the screen opens offline, the case in which a completed
        // connection makes it finish.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferenceActivity network = start();
        // Home is saved, so clicking it connects without a form, and the Wi-Fi shadow fills in the
        // connection info and sends the broadcasts.
        click(network, 1);
        assertEquals(configured("Home").networkId, mWifi.getConnectionInfo().getNetworkId());
        String shown = ScreenRunner.describe(network);
        assertTrue(shown, shown.contains("Row 1: Home [on]\n") && shown.contains(" / Connected / "));
        assertTrue(network.isFinishing());
    }

    @Test
    public void securedNetworkAsksForItsPassword() throws Exception {
        PreferenceActivity network = start();
        click(network, 2);
        assertEquals("Password for Office", formText(network, 0));
        // "abc" is refused as too short, and the invalid-password message appears on the form's
        // second line.
        enter(network, "abc");
        assertEquals(mApp.getString(R.string.wifi_invalid_password_message), formText(network, 1));
        // Clears the field so the next password is typed from empty.
        form(network).onKey(BuellerKeyboard.KEYCODE_INPUT_CLEAR, null);
        enter(network, "abc\"de\\fgh");
        assertEquals(null, network.findViewById(R.id.wizard_container_root));
        // The quote and backslash are kept as typed, and the whole key is only wrapped in quotes:
        // abc"de\fgh becomes "abc"de\fgh".
        assertEquals("\"abc\"de\\fgh\"", configured("Office").preSharedKey);
    }

    @Test
    public void networkIsAddedWithAStaticAddress() throws Exception {
        PreferenceActivity network = start();
        click(network, 5);
        enter(network, "Lab");
        form(network).onKey(BuellerKeyboard.KEYCODE_INITIAL_OPTION - 2, null);
        KeyboardView.OnKeyboardActionListener keys = form(network);
        // The password is typed without a next-field key, so the advanced-field key below moves on
        // from the password field itself.
        for (char c : "secret123".toCharArray()) {
            keys.onKey(c, null);
        }
        keys.onKey(BuellerKeyboard.KEYCODE_ADVANCED_FIELD, null);
        // Fields come in this order: address, gateway, prefix length, first DNS, then two empty
        // entries that finish the form.
        enter(network, "192.0.2.50");
        enter(network, "192.0.2.1");
        enter(network, "24");
        enter(network, "192.0.2.53");
        enter(network, "");
        enter(network, "");
        WifiConfiguration lab = configured("Lab");
        StaticIpConfiguration address = lab.getIpConfiguration().getStaticIpConfiguration();
        assertEquals("192.0.2.50/24", address.getIpAddress().toString());
        // InetAddress.toString puts an empty host name before the slash, hence the leading "/".
        assertEquals("/192.0.2.1", address.getGateway().toString());
        // Only one DNS server is stored because the later DNS entry was left empty.
        assertEquals(1, address.getDnsServers().size());
        assertEquals("\"secret123\"", lab.preSharedKey);
    }

    @Test
    public void openNetworkChosenAfterAStaticAddressWasTypedConnectsWithoutIt() throws Exception {
        PreferenceActivity network = start();
        toIpAddress(network);
        enter(network, "192.0.2.50");
        // Four steps back from the next field lead to the security-type choice, as the assertion
        // below confirms.
        for (int step = 0; step < 4; step++) {
            form(network).onKey(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD, null);
        }
        assertEquals(mApp.getString(R.string.security_type_text), formText(network, 0));
        form(network).onKey(BuellerKeyboard.KEYCODE_INITIAL_OPTION, null);
        enter(network, "");
        assertEquals(null, network.findViewById(R.id.wizard_container_root));
        // Choosing an open network after the address was typed drops the static configuration
        // instead of keeping it.
        assertEquals(null, configured("Lab").getIpConfiguration().getStaticIpConfiguration());
    }

    @Test
    public void emptyRequiredFieldIsRefusedThoughItHasAHint() throws Exception {
        PreferenceActivity network = start();
        toIpAddress(network);
        enter(network, "");
        // The form stays on the address prompt: an empty required field is not accepted, even
        // though the field shows a hint.
        assertEquals(mApp.getString(R.string.ipaddress_prompt), formText(network, 0));
    }

    @Test
    public void backOnAChoiceStepGoesToThePreviousStep() throws Exception {
        PreferenceActivity network = start();
        click(network, 5);
        enter(network, "Lab");
        assertEquals(mApp.getString(R.string.security_type_text), formText(network, 0));
        // Both the down and up events are sent, since back acts on the full key press.
        network.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        network.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(mApp.getString(R.string.ssid_hint), formText(network, 0));
        // Back on a choice step goes to the previous step instead of closing the screen.
        assertTrue(!network.isFinishing());
    }

    @Test
    public void menuThenClickForgetsASavedNetwork() throws Exception {
        PreferenceActivity network = start();
        network.setSelection(1);
        idle();
        // The menu key on the selected saved row arms a forget prompt; clicking the same row then
        // removes the network.
        network.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(ScreenRunner.describe(network).contains("Press select again to forget Home."));
        click(network, 1);
        assertEquals(null, configured("Home"));
    }

    @Test
    public void pluggedEthernetCableHidesTheWifiList() throws Exception {
        PreferenceActivity network = start();
        NetworkInfo ethernet = ethernetConnected();
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ethernet);
        mApp.sendBroadcast(new Intent(TIEthernetManager.INTERFACE_STATE_CHANGED_ACTION)
                .putExtra(TIEthernetManager.EXTRA_NETWORK_INFO, ethernet));
        idle();
        String shown = ScreenRunner.describe(network);
        // "Selected" directly after row 0 shows the Wi-Fi rows are gone.
        assertTrue(shown, shown.contains("Row 0: Wired (Ethernet)\nSelected: Wired (Ethernet)\n"));
    }

    @Test
    public void ethernetIsSetStaticAndBackToDhcp() throws Exception {
        // Ethernet is connected before the screen starts, so clicking row 0 opens its form.
        ethernetConnected();
        PreferenceActivity network = start();
        click(network, 0);
        enter(network, "192.0.2.50");
        enter(network, "24");
        enter(network, "192.0.2.1");
        // After the address, prefix and gateway, two empty entries leave the form showing the
        // invalid-DNS message; a DNS address and one more empty entry then complete it.
        enter(network, "");
        enter(network, "");
        assertEquals(mApp.getString(R.string.ethernet_ip_settings_invalid_dns), formText(network, 1));
        enter(network, "192.0.2.53");
        enter(network, "");
        // The screen wrote its settings to this same instance, which DeviceContextImpl caches per
        // application.
        TIEthernetManager eth = (TIEthernetManager) mApp.getSystemService("ethernet");
        assertEquals(EthernetConfiguration.IPAssignment.STATIC, eth.readConfiguration().getIpAssignment());
        assertEquals("/192.0.2.1", eth.readConfiguration().getGateway().toString());
        assertEquals("[/192.0.2.53]", eth.readConfiguration().getDNSaddresses().toString());
        // The screen's refresh is posted, so the looper must run before the new address shows.
        idle();
        assertTrue(ScreenRunner.describe(network), ScreenRunner.describe(network).contains("192.0.2.50"));

        network.setSelection(0);
        idle();
        // Menu then a click on row 0 switches ethernet back to DHCP.
        network.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        click(network, 0);
        assertEquals(EthernetConfiguration.IPAssignment.DHCP, eth.readConfiguration().getIpAssignment());
        assertTrue(ScreenRunner.describe(network), ScreenRunner.describe(network).contains("(DHCP)"));
    }
}
