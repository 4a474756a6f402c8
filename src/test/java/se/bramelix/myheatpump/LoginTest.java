/*
 * Tests the login flow through Robolectric: the launcher screen, a login against a StandInServer
 * process, and the portal screen that follows. The portal tests also cover leaving and returning,
 * links and the back button. openLauncher and logIn drive the real StartActivity by typing and
 * clicking, then wait until either a toast or a started activity shows that the background request
 * has finished. Each test that needs the platform starts its own StandInServer, and AppTest stops
 * it and closes every screen afterwards.
 */
package se.bramelix.myheatpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends AppTest {

    private StartActivity openLauncher() {
        // The package manager's own launch intent is passed in, as Android would pass it when the
        // app icon is tapped.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("se.bramelix.myheatpump");
        return launch(StartActivity.class, launcher);
    }

    private void logIn(StartActivity start, String user, String password) throws InterruptedException {
        ((EditText) start.findViewById(R.id.start_username)).setText(user);
        ((EditText) start.findViewById(R.id.start_password)).setText(password);
        // The toast shadow is reset first, so a toast left over from an earlier attempt cannot end
        // the wait below at once.
        ShadowToast.reset();
        start.findViewById(R.id.start_login_button).performClick();
        // The login runs in the background, so the wait ends on either outcome: the error toast or
        // the portal's start intent. peek leaves that intent in place so the test can still take
        // it afterwards.
        waitUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(start).peekNextStartedActivity() != null);
    }

    /** The README's start command: the launcher screen, printed as a user would see it. */
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        StartActivity start = openLauncher();
        System.out.println(describe(start.getWindow().getDecorView(), ""));
        assertEquals(start.getString(R.string.start_username),
                ((EditText) start.findViewById(R.id.start_username)).getHint().toString());
    }

    /**
     * Walks the view tree depth first, writing one line per view and indenting two spaces per
     * level. For every TextView, including EditText and Button, it adds the text and any hint.
     */
    private static String describe(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                line += "\n" + describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
        return line;
    }

    @Test
    public void loginOpensPortalWithTheToken() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        StartActivity start = openLauncher();
        logIn(start, "anna", "hemligt1");

        AppWebActivity portal = launchNext(start, AppWebActivity.class);
        String token = standIn.requests().get(1).replaceFirst(".* -> 200 ", "");
        WebView web = portal.findViewById(R.id.app_webview);
        assertEquals("https://portal.example/Login/MyHeatPumpToken?token=" + token, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The portal's JavaScript must reach the app through the interface registered under the
        // name Android.
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppInterface);

        // The saved login fills the fields next time
        EditText user = openLauncher().findViewById(R.id.start_username);
        assertEquals("anna", user.getText().toString());
    }

    @Test
    public void refusedOrFailedLoginStaysOnLoginScreen() throws Exception {
        standIn = new StandInServer("BX1001", "anna", "hemligt1");
        StartActivity start = openLauncher();
        logIn(start, "anna", "fel");
        assertEquals(start.getString(R.string.error_wrong_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());

        // With the server gone, the same correct login fails without a 401, so StartActivity must
        // show the no-connection message instead.
        standIn.stop();
        standIn = null;
        logIn(start, "anna", "hemligt1");
        assertEquals(start.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        // Neither failure may finish the login screen.
        assertFalse(start.isFinishing());
    }

    /** Instrumented, the app's System.nanoTime is the device clock that the test moves on. */
    @Test
    @Config(instrumentedPackages = "se.bramelix.myheatpump")
    public void screenBackAfterFiveMinutesAwayGoesToLogin() {
        ActivityController<AppWebActivity> portal = start(AppWebActivity.class, null);
        portal.pause().stop();
        // 290 seconds away is under the five-minute limit, so coming back must stay on the portal.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(290));
        portal.restart().resume();
        assertNull(shadowOf(portal.get()).getNextStartedActivity());
        assertFalse(portal.get().isFinishing());

        portal.pause().stop();
        // 301 seconds is past the limit: restart alone already starts StartActivity and finishes
        // the portal.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        portal.restart();
        nextStarted(portal.get(), StartActivity.class);
        assertTrue(portal.get().isFinishing());
    }

    @Test
    public void portalHandsOtherLinksToAppsAndBackGoesToLogin() {
        AppWebActivity portal = launch(AppWebActivity.class, null);
        WebView web = portal.findViewById(R.id.app_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Portal links stay in the WebView, so the call returns false. Other schemes and other
        // sites leave as ACTION_VIEW intents, and the call returns true.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/MyHeatPump"));
        assertNull(shadowOf(portal).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+46701234567"));
        Intent call = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+46701234567", call.getDataString());

        // Another site leaves the portal's view; a link that no app takes is dropped
        assertTrue(client.shouldOverrideUrlLoading(web, "https://annan.example/sida"));
        assertEquals("https://annan.example/sida", shadowOf(portal).getNextStartedActivity().getDataString());
        // With activity checking on, an intent that no app resolves cannot start. The link is
        // still consumed (true) and no started activity is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "okand:x"));
        assertNull(shadowOf(portal).getNextStartedActivity());

        portal.onBackPressed();
        // Back must ask for StartActivity with exactly FLAG_ACTIVITY_CLEAR_TOP and finish the
        // portal.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, nextStarted(portal, StartActivity.class).getFlags());
        assertTrue(portal.isFinishing());
    }
}
