/*
 * Starts the app against the test server from AppRun and checks what passes through the app
 * maker's server: registering the device on start, reusing the stored token on the next start,
 * error replies shown as toasts, feedback and bug reports sent from the drawer panels, and the
 * About page loaded in the web view. Each test starts MainActivity, waits on stored preferences or
 * a toast with AppRun.await, then checks views and the reports the server recorded.
 */
package wbon.live.instant.saver;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import wbon.live.instant.saver.controller.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that go through the app maker's server, here its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

    /**
     * Waits until PrefManager holds the key and returns its value; the lambda treats "Null" as not
     * stored yet, so the wait ends only once a reply has written the key.
     */
    private static String stored(MainActivity main, final String key) throws Exception {
        final PrefManager prefs = new PrefManager(main);
        return AppRun.await(() -> prefs.getString(key).equals("Null") ? null : prefs.getString(key));
    }

    @Test
    public void startRegistersTheDeviceAndTheNextStartSendsTheStoredToken() throws Exception {
        // Using the same device id for both starts makes the second start a returning device.
        MainActivity first = AppRun.start("device-registers");
        String token = stored(first, "sessionIdToken");
        assertTrue(stored(first, "add_N_Url").endsWith("/InstantSaver/about_app.php"));
        assertEquals("StandIn", stored(first, "splashTag"));

        MainActivity next = AppRun.start("device-registers");
        // The second start must carry the token the first one stored, not a new one.
        assertEquals(token, next.SessionID);
        // Waiting for add_N_Url means the second reply has been handled, so the check below sees
        // the token after that reply, which must be unchanged.
        AppRun.await(() -> next.add_N_Url != null);
        assertEquals(token, new PrefManager(next).getString("sessionIdToken"));
    }

    @Test
    public void anErrorReplyShowsItsMessage() throws Exception {
        // An empty device id makes the server answer with an error, and the app shows its message
        // in a toast.
        AppRun.start("");
        AppRun.await(() -> ShadowToast.showedToast("error_msg No device id was sent"));
    }

    /**
     * Opens a drawer panel through its menu item. It checks that the send button stays disabled
     * while the field is empty and is enabled once text is typed, then taps it.
     */
    private static void send(MainActivity main, int item, View field, View button, String text) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        // The field's parent is the panel that the menu item shows.
        assertEquals(View.VISIBLE, ((View) field.getParent()).getVisibility());
        assertFalse(button.isEnabled());
        ((android.widget.EditText) field).setText(text);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    @Test
    public void feedbackIsSentAndConfirmed() throws Exception {
        final MainActivity main = AppRun.start();
        // Waiting for the token first makes the report carry a token that the server gave out.
        stored(main, "sessionIdToken");
        send(main, R.id.nav_feedback, main.etTextPostFbackApp, main.btnSendFeedback, "Great app, thanks");
        AppRun.await(() -> ShadowToast.showedToast("Your Feedback Successfully Submitted"));
        // A confirmed send clears the field.
        assertEquals("", main.etTextPostFbackApp.getText().toString());
        // The server records each report as its action type and value; feedback arrives as
        // "repoSF" with the typed text.
        assertTrue(AppRun.server().reports().stream()
                .anyMatch(r -> Arrays.equals(r, new String[]{"repoSF", "Great app, thanks"})));
    }

    @Test
    public void aBugReportIsSentAndConfirmed() throws Exception {
        final MainActivity main = AppRun.start();
        stored(main, "sessionIdToken");
        send(main, R.id.nav_report_bug, main.etTextPostBugIssue, main.btnSendReportApp, "Video did not save");
        AppRun.await(() -> ShadowToast.showedToast("Successfully Reported"));
        assertEquals("", main.etTextPostBugIssue.getText().toString());
        assertTrue(AppRun.server().reports().stream()
                .anyMatch(r -> Arrays.equals(r, new String[]{"repRBP", "Video did not save"})));
    }

    @Test
    public void aReportWithAnUnknownSessionShowsTheReplyWord() throws Exception {
        final MainActivity main = AppRun.start();
        stored(main, "sessionIdToken");
        // A token the server never issued makes it answer with its unknown-session word, which the
        // app shows after a fixed prefix.
        new PrefManager(main).setString("sessionIdToken", "not-given-out");
        send(main, R.id.nav_report_bug, main.etTextPostBugIssue, main.btnSendReportApp, "Crash");
        AppRun.await(() -> ShadowToast.showedToast("Some Error In UnknownSession"));
        // After a rejected report the button is enabled again, so the user can send once more.
        assertTrue(main.btnSendReportApp.isEnabled());
    }

    @Test
    public void aboutLoadsThePageThatRegistrationNamed() throws Exception {
        MainActivity main = AppRun.start();
        // The page About loads is the add_N_Url value that registration stored.
        String page = stored(main, "add_N_Url");
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_about_app, 0);
        assertEquals(View.VISIBLE, main.prvwCvWA.getVisibility());
        assertEquals(page, shadowOf(main.mWebView).getLastLoadedUrl());
    }

    @Test
    public void aboutLoadsTheAdPageBeforeAnyRegistration() throws Exception {
        // With an empty device id registration fails, so no add_N_Url is stored and About loads
        // the ad page's fixed URL.
        MainActivity main = AppRun.start("");
        AppRun.await(() -> ShadowToast.showedToast("error_msg No device id was sent"));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_about_app, 0);
        assertNotEquals(View.GONE, main.prvwCvWA.getVisibility());
        assertEquals("http://admin.appserver.example/Apps/Android/GooglePlay/InstantSaver/app_web_view_ad_url.php",
                shadowOf(main.mWebView).getLastLoadedUrl());
    }
}
