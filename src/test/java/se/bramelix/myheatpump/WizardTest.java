/*
 * Walks the five-page box set-up wizard, ConfigActivity, with Robolectric's Wi-Fi and connectivity
 * shadows playing the phone and a StandInServer playing the box and the platform. Helpers script
 * what Android would report: scan results, supplicant state broadcasts, and onAvailable for every
 * registered network callback. The main looper's clock is moved by hand, so waits such as the 5 s
 * after joining pass without real time. openWizard, toBoxPage, joinBox and toApplyPage each build
 * on the one before, and the tests then cover success, recreation, retries, error pages and codes,
 * and closing mid-apply.
 */
package se.bramelix.myheatpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.bramelix.myheatpump.config.activity.ConfigActivity;
import se.bramelix.myheatpump.config.activity.OldGuideActivity;
import se.bramelix.myheatpump.config.adapter.NetworkAdapter;
import se.bramelix.myheatpump.config.adapter.NetworkModel;
import se.bramelix.myheatpump.config.dialog.ConfigLoginDialog;
import se.bramelix.myheatpump.network.WifiHelper;

public class WizardTest extends AppTest {

    private static final String BOX = "Bramelix_BX1001";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The test scripts these shadowed system services, and the app reads the same instances.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ActivityController<ConfigActivity> wizardController;

    /** What the phone's Wi-Fi scan finds: SSID and level pairs. */
    private void radioSees(Object... ssidAndLevel) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssidAndLevel.length; i += 2) {
            // Each pair becomes a WPA2 scan result at 2412 MHz with a BSSID made unique by the
            // pair's index. For example, the third pair has index 4 and gets 00:11:22:33:44:04.
            results.add(ShadowScanResult.newInstance((String) ssidAndLevel[i], "00:11:22:33:44:0" + i, "[WPA2-PSK-CCMP]", (Integer) ssidAndLevel[i + 1], 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** Android finds the network that a NetworkBinder waits for. */
    private void networkAvailable() throws InterruptedException {
        // Waits until the app has registered a network request, then answers every callback with
        // the same network (id 100). The loop runs over a copy, so a callback that unregisters
        // during the loop cannot disturb it.
        waitUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
    }

    /** The supplicant reports a state for the network. */
    private void supplicant(String ssid, SupplicantState state, int error) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
        // SSID and state go into the connection info and the error code into the broadcast extra;
        // idle(0) then runs what the broadcast queued on the main looper.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
        idle(0);
    }

    /** The phone completes joining the box; 5 s on, the request to the box finds its network. */
    private void phoneOnBoxNetwork() throws InterruptedException {
        supplicant(BOX, SupplicantState.COMPLETED, -1);
        idle(5000);
        networkAvailable();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything due, so delayed steps in
        // the app fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String page(ConfigActivity wizard) {
        return ((TextView) wizard.findViewById(R.id.config_toolbar_title)).getText().toString();
    }

    private static String status(ConfigActivity wizard) {
        return ((TextView) wizard.findViewById(R.id.config_apply_status_message)).getText().toString();
    }

    private static int shownChild(ConfigActivity wizard, int flipper) {
        return ((ViewFlipper) wizard.findViewById(flipper)).getDisplayedChild();
    }

    /** The networks that a list shows, in its order. */
    private static String ssids(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        // NetworkAdapter is iterable, so the order comes from the adapter itself rather than from
        // laid-out rows.
        for (NetworkModel network : (NetworkAdapter) list.getAdapter()) {
            shown.add(network.getSSID());
        }
        return shown.toString();
    }

    private static ConfigLoginDialog dialog(ConfigActivity wizard) {
        return (ConfigLoginDialog) wizard.getSupportFragmentManager().findFragmentByTag("ConfigLoginDialog");
    }

    /** Types the password in the open dialog and presses Connect. */
    private static void connectWith(ConfigActivity wizard, String password) {
        View view = dialog(wizard).getView();
        ((EditText) view.findViewById(R.id.config_login_password)).setText(password);
        view.findViewById(R.id.config_login_connect_button).performClick();
        idle(0);
    }

    private ConfigActivity openWizard() {
        StartActivity start = launch(StartActivity.class, null);
        start.findViewById(R.id.start_config_button).performClick();
        // Started through its own controller so that recreate() can later be called on the wizard.
        wizardController = start(ConfigActivity.class, nextStarted(start, ConfigActivity.class));
        idle(0);
        return wizardController.get();
    }

    /** Page 1, then Next to page 2 with the radio seeing the given networks. */
    private ConfigActivity toBoxPage(Object... ssidAndLevel) {
        // Wi-Fi is switched off first, so the check below shows that opening the wizard turns it
        // on.
        wifi.setWifiEnabled(false);
        radioSees(ssidAndLevel);
        ConfigActivity wizard = openWizard();
        assertEquals("1 av 5", page(wizard));
        assertTrue(wifi.isWifiEnabled());
        // The first page shows no back button in the toolbar.
        assertEquals(View.GONE, wizard.findViewById(R.id.config_toolbar_back_button).getVisibility());
        wizard.findViewById(R.id.config_info_next_button).performClick();
        idle(0);
        assertEquals("2 av 5", page(wizard));
        return wizard;
    }

    /** Pages 1 and 2: the location permission granted, the suggested box joined. */
    private ConfigActivity joinBox(String password) throws InterruptedException {
        // Three networks are seen, two of them box hotspots. BOX is the strongest at -40 and must
        // be the one suggested.
        ConfigActivity wizard = toBoxPage("Hemma", -55, "Bramelix_BX2002", -70, BOX, -40);
        answerPermission(wizard, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertEquals(BOX, ((TextView) wizard.findViewById(R.id.config_boxlogin_suggestion_ssid)).getText().toString());
        wizard.findViewById(R.id.config_boxlogin_suggestion_answer_yes).performClick();
        idle(0);

        View connect = dialog(wizard).getView().findViewById(R.id.config_login_connect_button);
        ((EditText) dialog(wizard).getView().findViewById(R.id.config_login_password)).setText("1234567");
        // Seven characters leave Connect disabled; the passwords passed in have more.
        assertFalse(connect.isEnabled());
        connectWith(wizard, password);
        return wizard;
    }

    /** Pages 1 to 3: the box joined, then the home network Hemma chosen from the box's list. */
    private ConfigActivity toApplyPage() throws Exception {
        // Each network argument is name, frequency and signal level as the box reports them, given
        // out of signal order so that the sorting is tested.
        standIn = new StandInServer("BX1001", "anna", "hemligt1", "Hemma:2412:-55", "Granne:2437:-80", BOX + ":2412:-30", "Kontoret:5180:-48");
        ConfigActivity wizard = joinBox("boxlosen1");
        phoneOnBoxNetwork();
        waitUntil(() -> page(wizard).equals("3 av 5"));
        // Joining stores the box's SSID and the serial it reports in the wizard's settings.
        assertEquals(BOX, wizard.getSettings().getBoxNetworkSSID());
        assertEquals("BX1001", wizard.getSettings().getBoxID());

        networkAvailable();
        waitUntil(() -> shownChild(wizard, R.id.config_usernetwork_viewflipper) == 1);
        RecyclerView list = wizard.findViewById(R.id.network_list);
        // The list must be strongest first and must leave out the box's own hotspot: Kontoret -48,
        // Hemma -55, Granne -80.
        assertEquals("[Kontoret, Hemma, Granne]", ssids(list));
        // A RecyclerView creates rows only after layout, so it is measured and laid out by hand
        // before row 1, Hemma, is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(0);
        assertEquals("Hemma", ((TextView) dialog(wizard).getView().findViewById(R.id.config_login_title)).getText().toString());
        connectWith(wizard, "hemmalosen");
        assertEquals("4 av 5", page(wizard));
        return wizard;
    }

    @Test
    public void wizardSetsUpTheBox() throws Exception {
        ConfigActivity wizard = toApplyPage();

        // The box stores the network, its hotspot goes, internet comes back, the platform sees it
        radioSees("Hemma", -55, "Kontoret", -48);
        networkAvailable();
        networkAvailable();
        waitUntil(() -> status(wizard).equals(wizard.getString(R.string.config_apply_status_wait_internet)));
        // A connectivity broadcast moves the wizard past waiting for internet.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> page(wizard).equals("5 av 5"));
        assertEquals(0, shownChild(wizard, R.id.config_result_viewflipper));
        // After success the process must no longer be bound to the box's network.
        assertNull(connectivity.getBoundNetworkForProcess());

        wizard.findViewById(R.id.config_toolbar_close_button).performClick();
        assertTrue(wizard.isFinishing());
        // Only once closeAll has destroyed the wizard is the saved box network checked to be gone.
        closeAll();
        assertFalse(new WifiHelper(wizard).hasSavedNetwork(BOX));
    }

    /** Instrumented, the tasks' clock is the one that the test moves on. */
    @Test
    @Config(instrumentedPackages = "se.bramelix.myheatpump")
    public void closingWhileApplyingRunsNoMoreTasks() throws Exception {
        ConfigActivity wizard = toApplyPage();
        networkAvailable();
        networkAvailable();
        idle(0);
        // Close is pressed while apply is still running, then every screen is destroyed.
        wizard.findViewById(R.id.config_toolbar_close_button).performClick();
        closeAll();
        // The box took the data just before; its success comes after the wizard has gone
        idle(2000);
        // No receiver may remain after the pending work has run, so no task may register anything
        // after the close.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void recreatedWizardKeepsItsPageDialogAndSettings() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1", "Hemma:2412:-55");
        ConfigActivity wizard = toBoxPage(BOX, -40);
        answerPermission(wizard, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
        wizard.findViewById(R.id.config_boxlogin_suggestion_answer_yes).performClick();
        idle(0);

        // recreate() plays a configuration change: page 2, the open dialog and the two back-stack
        // entries must all survive it.
        ConfigActivity turned = wizardController.recreate().get();
        assertEquals("2 av 5", page(turned));
        assertEquals(2, turned.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(BOX, ((TextView) dialog(turned).getView().findViewById(R.id.config_login_title)).getText().toString());
        connectWith(turned, "boxlosen1");
        phoneOnBoxNetwork();
        waitUntil(() -> page(turned).equals("3 av 5"));

        ConfigActivity again = wizardController.recreate().get();
        assertEquals("3 av 5", page(again));
        assertEquals("BX1001", again.getSettings().getBoxID());
        // The box network joined before the second recreation stays saved in the phone's Wi-Fi
        // settings.
        assertTrue(new WifiHelper(again).hasSavedNetwork(BOX));
    }

    @Test
    public void boxPageWithoutBoxOrPermissionOffersTryAgain() throws Exception {
        ConfigActivity wizard = toBoxPage("Hemma", -55);
        answerPermission(wizard, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
        // A denied location permission shows child 4 of the box-login flipper, the page with a
        // try-again button.
        assertEquals(4, shownChild(wizard, R.id.config_boxlogin_viewflipper));

        ViewFlipper pages = wizard.findViewById(R.id.config_boxlogin_viewflipper);
        pages.getChildAt(4).findViewById(R.id.try_again_button).performClick();
        answerPermission(wizard, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // With permission granted but no box hotspot in range, child 3 is shown.
        assertEquals(3, shownChild(wizard, R.id.config_boxlogin_viewflipper));

        radioSees("Hemma", -55, "Bramelix_BX2002", -70, BOX, -40);
        pages.getChildAt(3).findViewById(R.id.try_again_button).performClick();
        idle(0);
        // With boxes in range, child 1 suggests the strongest one.
        assertEquals(1, shownChild(wizard, R.id.config_boxlogin_viewflipper));

        // No: the boxes in a list, strongest first
        wizard.findViewById(R.id.config_boxlogin_suggestion_answer_no).performClick();
        assertEquals(2, shownChild(wizard, R.id.config_boxlogin_viewflipper));
        // The list is sorted by signal: BOX at -40 before BX2002 at -70, with the home network
        // left out.
        assertEquals("[" + BOX + ", Bramelix_BX2002]", ssids(wizard.findViewById(R.id.box_list)));

        // Back in the toolbar returns to the first page
        wizard.findViewById(R.id.config_toolbar_back_button).performClick();
        idle(0);
        assertEquals("1 av 5", page(wizard));
    }

    @Test
    public void wrongBoxPasswordOrSilentBoxReopensTheDialog() throws Exception {
        ConfigActivity wizard = joinBox("fel-losen");
        // An authentication error on the box network reopens the dialog with the connection error
        // and leaves no saved network behind.
        supplicant(BOX, SupplicantState.ASSOCIATED, WifiManager.ERROR_AUTHENTICATING);
        TextView error = dialog(wizard).getView().findViewById(R.id.config_login_connect_failed_message);
        assertEquals(wizard.getString(R.string.config_boxlogin_error_connection), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(new WifiHelper(wizard).hasSavedNetwork(BOX));

        // The right password, but the box does not answer
        connectWith(wizard, "boxlosen1");
        // No server is running, so the box never answers; after joining, the dialog returns with
        // the communication error and the wizard stays on page 2.
        phoneOnBoxNetwork();
        waitUntil(() -> dialog(wizard) != null && dialog(wizard).getView() != null);
        error = dialog(wizard).getView().findViewById(R.id.config_login_connect_failed_message);
        assertEquals(wizard.getString(R.string.config_boxlogin_error_communication), error.getText().toString());
        assertEquals("2 av 5", page(wizard));
    }

    @Test
    public void unreachableBoxListShowsErrorPage() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1", "Hemma:2412:-55");
        ConfigActivity wizard = joinBox("boxlosen1");
        phoneOnBoxNetwork();
        waitUntil(() -> page(wizard).equals("3 av 5"));
        // Left before the box answers, then a page that the box does not answer
        wizard.findViewById(R.id.config_toolbar_back_button).performClick();
        idle(0);
        networkAvailable();
        idle(0);
        wizard.findViewById(R.id.config_boxlogin_suggestion_answer_yes).performClick();
        idle(0);
        connectWith(wizard, "boxlosen1");
        phoneOnBoxNetwork();
        waitUntil(() -> page(wizard).equals("3 av 5"));
        standIn.stop();
        standIn = null;
        networkAvailable();
        // With the server stopped, loading the list fails and child 2 is shown: the error page
        // that points to the old guide.
        waitUntil(() -> shownChild(wizard, R.id.config_usernetwork_viewflipper) == 2);
        assertEquals(wizard.getString(R.string.config_boxlogin_use_old_guide_external),
                ((TextView) wizard.findViewById(R.id.config_usernetwork_error_message)).getText().toString());
        assertEquals("OK", ((Button) wizard.findViewById(R.id.config_usernetwork_answer_guide)).getText().toString());

        // Try again finds the box back; the guide button leaves the wizard
        standIn = new StandInServer("BX1001", "anna", "hemligt1", "Hemma:2412:-55");
        wizard.findViewById(R.id.config_usernetwork_answer_yes).performClick();
        // Try again shows child 0 at once; the list at child 1 follows only after the box answers.
        assertEquals(0, shownChild(wizard, R.id.config_usernetwork_viewflipper));
        idle(2000);
        networkAvailable();
        waitUntil(() -> shownChild(wizard, R.id.config_usernetwork_viewflipper) == 1);
        wizard.findViewById(R.id.config_toolbar_back_button).performClick();
        idle(0);
        assertEquals("2 av 5", page(wizard));
    }

    @Test
    public void boxHotspotBackFailsWithItsCode() throws Exception {
        ConfigActivity wizard = toApplyPage();
        // The apply page offers no way back.
        assertEquals(View.GONE, wizard.findViewById(R.id.config_toolbar_back_button).getVisibility());
        networkAvailable();
        networkAvailable();
        // The hotspot stays up past one retry, goes, then comes back once internet is there
        waitUntil(() -> status(wizard).equals(wizard.getString(R.string.config_apply_status_disconnect_box)));
        // The hotspot is still in the scan, so 8 s later the wizard remains in the disconnect
        // step.
        idle(8000);
        assertEquals(wizard.getString(R.string.config_apply_status_disconnect_box), status(wizard));
        // The hotspot leaving the scan moves the wizard on to waiting for internet.
        radioSees("Hemma", -55);
        waitUntil(() -> status(wizard).equals(wizard.getString(R.string.config_apply_status_wait_internet)));
        radioSees("Hemma", -55, BOX, -40);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> page(wizard).equals("5 av 5"));
        assertEquals(1, shownChild(wizard, R.id.config_result_viewflipper));
        // The hotspot reappearing before the end gives the error page, child 1, showing its
        // message followed by code 44.
        assertEquals(wizard.getString(R.string.config_apply_error_box_hotspot_back) + " Felkod: 44",
                ((TextView) wizard.findViewById(R.id.config_result_error_message)).getText().toString());
    }

    @Test
    public void boxThatNeverLetsGoTimesOut() throws Exception {
        ConfigActivity wizard = toApplyPage();
        networkAvailable();
        networkAvailable();
        waitUntil(() -> status(wizard).equals(wizard.getString(R.string.config_apply_status_disconnect_box)));
        // 61 s with the hotspot never leaving ends apply on page 5 with code 21.
        idle(61000);
        assertEquals("5 av 5", page(wizard));
        assertEquals(wizard.getString(R.string.config_apply_error_disconnect_box) + " Felkod: 21",
                ((TextView) wizard.findViewById(R.id.config_result_error_message)).getText().toString());
    }

    @Test
    public void oldGuideClosesToLogin() {
        OldGuideActivity guide = launch(OldGuideActivity.class, null);
        WebView web = guide.findViewById(R.id.old_guide_webview);
        assertEquals("https://setup.example", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, guide.findViewById(R.id.config_toolbar_back_button).getVisibility());

        // Links on the guide's own site stay in the WebView; reaching the portal host sends the
        // user to login.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://setup.example/steg2");
        assertNull(shadowOf(guide).getNextStartedActivity());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/");
        nextStarted(guide, StartActivity.class);

        guide.findViewById(R.id.config_toolbar_close_button).performClick();
        // Close starts login with NEW_TASK and CLEAR_TASK, which removes every other screen from
        // the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, nextStarted(guide, StartActivity.class).getFlags());
    }
}
