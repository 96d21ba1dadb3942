/*
 * Tests the activity's handling of wrapper-page URLs for the stored session, device class,
 * analytics setting, push topics and in-app billing. Each test calls start() and then drives the
 * app through the side and main web views. Session checks read the AppApi.user.giveSessionData
 * answer and the "sessionDataPreferences" file. Push checks read topics from the shared
 * FirebaseMessaging instance, which the @After hook empties because it outlives each test. The
 * billing check reads activity fields, BaseActivity log lines, the action bar and the latest
 * dialog.
 */
package com.zalvitro.androidreader;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SessionAndBillingTest extends AppTestBase {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * fetchedSession strips this prefix and the closing quote-and-parenthesis to get at the
     * percent-encoded payload.
     */
    private static final String GIVE_SESSION = "AppApi.user.giveSessionData(\"";
    /**
     * purchaseLaunchFailed matches log messages that begin with this, so text may follow it.
     */
    private static final String LAUNCH_FAILED = "Could not launch purchase flow";
    /**
     * getInstance hands back one instance for the whole process, so topics stay subscribed across
     * tests unless they are removed.
     */
    private final FirebaseMessaging push = FirebaseMessaging.getInstance();

    @After
    public void leaveNoPushStateBehind() {
        // getSubscribedTopics returns a new set, so unsubscribing while iterating over it leaves
        // the iteration untouched.
        push.getSubscribedTopics().forEach(push::unsubscribeFromTopic);
    }

    /**
     * The password holds a non-ASCII letter, a space, a plus, a colon and a percent sign.
     * Comparing after Uri.decode therefore checks that the app escapes each of them when it hands
     * the session back. The token later becomes the push topic.
     */
    private static String session(String token) {
        return "{\"email\":\"a@example.com\",\"password\":\"p\u00fc w+:%\",\"thirdPartySubscriberToken\":\"" + token + "\"}";
    }

    private static SharedPreferences sessionPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sessionDataPreferences", 0);
    }

    /** Asks the page's view for the session and gives back what the page would decode. */
    private String fetchedSession(WebView view) {
        // The scheme URL must be handled. The app must then answer in the page's view with exactly
        // GIVE_SESSION, the payload and a closing quote and parenthesis. For example, an empty
        // payload gives back "", meaning no session.
        assertTrue(send(view, "yudu:fetchSessionData"));
        String script = lastScript(view);
        assertTrue(script, script.startsWith(GIVE_SESSION) && script.endsWith("\")"));
        return Uri.decode(script.substring(GIVE_SESSION.length(), script.length() - 2));
    }

    private long mainPageLoadsWithCredentials() {
        // Acts as if the main view finished loading its home page. The count covers every matching
        // script recorded so far, so repeated calls return a running total rather than the count
        // for this load.
        shadowOf(mainView()).getWebViewClient().onPageFinished(mainView(), "file:///android_asset/content/home/index.html");
        idle();
        return scripts(mainView()).stream().filter("onUserCredentialsAvailable(\"a@example.com\",\"p\u00fc w+:%\")"::equals).count();
    }

    private Set<String> topics() {
        return push.getSubscribedTopics();
    }

    private boolean purchaseLaunchFailed() {
        // Looks at every BaseActivity log since the last ShadowLog.reset, so earlier runs in the
        // same test count unless the log is reset.
        return ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(log -> log.msg.startsWith(LAUNCH_FAILED));
    }

    private void tapUpArrow() {
        ArrayList<View> arrows = new ArrayList<>();
        // Finds the toolbar's up arrow by its content description. Exactly one match is required
        // so the click lands on that button.
        activity.findViewById(air.com.yudu.ReaderAIR2966641.R.id.toolbar).findViewsWithText(arrows, activity.getString(androidx.appcompat.R.string.abc_action_bar_up_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, arrows.size());
        arrows.get(0).performClick();
        idle();
    }

    @Test
    public void sessionIsStoredEncryptedGivenBackToTheAskingPageAndCleared() {
        start();
        side("yudu:configValues:" + enc("{\"sendUserCredentialsToInAppPages\":true}"));
        // With no session stored, the answer is empty, and turning on credential sending alone
        // sends nothing when a page loads.
        assertEquals("", fetchedSession(sideView()));
        assertEquals(0, mainPageLoadsWithCredentials());

        assertTrue(side("yudu:sendSessionData:" + enc(session("tok1"))));
        assertNotNull(sessionPreferences().getString("sessionData", null));
        // No stored value may contain the email's domain in plain text.
        assertFalse(sessionPreferences().getAll().toString().contains("example"));
        assertEquals(session("tok1"), fetchedSession(sideView()));
        assertEquals(session("tok1"), fetchedSession(mainView()));
        // Each finished load sends the credentials once, so the running count goes 1 and then 2.
        assertEquals(1, mainPageLoadsWithCredentials());
        assertEquals(2, mainPageLoadsWithCredentials());

        assertTrue(side("yudu:removeSessionData"));
        assertEquals("", fetchedSession(mainView()));
        // After removal the running count stays at 2, so no load sends credentials any more.
        assertEquals(2, mainPageLoadsWithCredentials());
    }

    @Test
    public void tamperedStoredSessionReadsBackAsNoSession() {
        start();
        side("yudu:sendSessionData:" + enc(session("tok1")));
        byte[] stored = Base64.decode(sessionPreferences().getString("sessionData", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last stored byte. The app must then read the altered blob
        // back as no session at all.
        stored[stored.length - 1] ^= 1;
        sessionPreferences().edit().putString("sessionData", Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        assertEquals("", fetchedSession(sideView()));
    }

    @Test
    public void classifiesTheDeviceByScreenSize() {
        start();
        assertTrue(side("yudu:classifyDevice"));
        assertEquals("AppApi.device.nativeClassification(\"phone\")", lastScript(sideView()));
        // A smallest width of 600dp must switch the answer to tablet; the default configuration
        // answers phone.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertTrue(main("yudu:classifyDevice"));
        assertEquals("AppApi.device.nativeClassification(\"tablet\")", lastScript(mainView()));
    }

    @Test
    public void answersTheAnalyticsSetting() {
        start();
        assertTrue(side("yudu:getGaSetting:"));
        // The answer goes to the main view even though the request came from the side view.
        assertEquals("wrapperAction.setGASetting(false)", lastScript(mainView()));
    }

    @Test
    public void registersForPushOnceAllowedAndFollowsTheSignedInUser() throws Exception {
        start();
        // The notification permission is requested some time after start, with request code 2.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {NOTIFICATIONS}, request.requestedPermissions);
        side("yudu:sendSessionData:" + enc(session("tok1")));
        side("yudu:loggedIn");
        // Without the permission, logging in subscribes to no topic.
        assertEquals(Collections.emptySet(), topics());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(2, new String[] {NOTIFICATIONS}, new int[] {PERMISSION_GRANTED});
        // Once the permission is granted, the signed-in session's token becomes the one topic.
        // Logging in with tok2 then replaces tok1.
        assertEquals(Collections.singleton("tok1"), topics());
        side("yudu:sendSessionData:" + enc(session("tok2")));
        assertTrue(side("yudu:loggedIn"));
        assertEquals(Collections.singleton("tok2"), topics());

        controller.pause().stop().destroy();
        // Topics are cleared by hand before restarting. The new activity must subscribe again to
        // the stored token, tok2, since the permission is still granted.
        leaveNoPushStateBehind();
        start();
        waitFor(() -> topics().equals(Collections.singleton("tok2")));
        side("yudu:removeSessionData");
        assertTrue(side("yudu:loggedOut"));
        assertEquals(Collections.emptySet(), topics());
    }

    @Test
    public void setsUpBillingButNothingIsBoughtAndShowsThePurchaseView() {
        start();
        side("yudu:setBillingData:false:key");
        // A false flag leaves billing not ready and the store unset, so a purchase attempt logs a
        // launch failure.
        assertEquals(false, activity.billingReady);
        assertNull(activity.billingStore);
        side("yudu:tryPurchaseEdition:12");
        assertTrue(purchaseLaunchFailed());
        controller.pause().stop().destroy();
        // Resetting the log makes the later purchaseLaunchFailed check see only the second run.
        ShadowLog.reset();

        start();
        // These strings supply the "Editions" title of the edition list page and the "Error"
        // dialog title checked at the end.
        side("yudu:localisableStrings:" + enc("{\"msg.error\":\"Error\",\"toolbar.title.editions-page\":\"Editions\"}"));
        side("yudu:goURI:" + enc("editionList/index.html"));
        assertTrue(side("yudu:setBillingData:true:key"));
        assertNotNull(activity.billingStore);
        assertTrue(side("yudu:tryPurchaseEdition:12"));
        assertFalse(purchaseLaunchFailed());

        ActionBar toolbar = activity.getSupportActionBar();
        assertEquals("Editions", toolbar.getTitle().toString());
        assertTrue(side("yudu:purchaseViewOpened:12:" + enc("Buy: Issue 12")));
        assertEquals("Buy: Issue 12", toolbar.getTitle().toString());
        // The up arrow is shown while the purchase view is open.
        assertNotEquals(0, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        activity.onBackPressed();
        idle();
        // Back closes the purchase view through a script to the main view, restores the page title
        // and hides the up arrow.
        assertEquals("AppApi.closePurchaseView()", lastScript(mainView()));
        assertEquals("Editions", toolbar.getTitle().toString());
        assertEquals(0, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        side("yudu:purchaseViewOpened:12:" + enc("Buy: Issue 12"));
        tapUpArrow();
        // Two closes in all: one from back, one from the up arrow.
        assertEquals(2, scripts(mainView()).stream().filter("AppApi.closePurchaseView()"::equals).count());
        assertEquals("Editions", toolbar.getTitle().toString());

        // Verification for edition 12 ends in an alert titled with the localised "msg.error"
        // string.
        assertTrue(side("yudu:purchaseVerificationDone:" + enc("{\"editionId\":12}")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
