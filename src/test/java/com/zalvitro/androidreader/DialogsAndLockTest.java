/*
 * Drives the activity through commands from the side and main pages, and checks the dialogs,
 * settings page, app lock and intent handling they lead to. Each test starts the app and sends
 * yudu: URLs as navigations that the web view client handles. It then inspects the shown
 * AlertDialog, the views and every script the web views ran. The helpers read whatever dialog
 * ShadowDialog saw last, so each assertion depends on the commands before it in the same test.
 * restart replays the activity's return to the foreground, where the lock and reauthentication
 * checks run.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import air.com.yudu.ReaderAIR2966641.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DialogsAndLockTest extends AppTestBase {

    private static final String WRAPPER = "file:///android_asset/content/wrapper/index.html";
    /**
     * Arguments are colon-separated and URL-encoded; the message is shown decoded, as the check on
     * "How?" shows.
     */
    private static final String OPEN_EDITION = "yudu:openEditionModal:Open:How%3F:Remember:Live:Download:Cancel";

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a TextView of the latest dialog, so it fails if that dialog has no view with the id.
     */
    private static String text(int viewId) {
        return ((TextView) dialog().findViewById(viewId)).getText().toString();
    }

    /**
     * idle runs the posted work and the scripts the click sets off before the next assertion reads
     * them.
     */
    private void click(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static int shownDialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static int visibleButtons() {
        int visible = 0;
        // Ids -1, -2 and -3 are the positive, negative and neutral buttons; a button with no label
        // is hidden, so this counts the labels given.
        for (int which = -1; which >= -3; which--) {
            visible += dialog().getButton(which).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return visible;
    }

    /**
     * Counts exact repeats across every script the view ran since start, so a test can show that
     * something ran only once.
     */
    private static long count(WebView view, String script) {
        return scripts(view).stream().filter(script::equals).count();
    }

    private static boolean ran(WebView view, String script) {
        return scripts(view).contains(script);
    }

    private void secureLockScreen(boolean secure) {
        // Sets whether the shadow KeyguardManager reports a secure lock screen.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
    }

    private void restart() {
        // Leaves the activity and comes back in the order pause, stop, restart, resume without
        // building a new one, so its fields and the static state stay.
        controller.pause().stop().restart().resume();
        idle();
    }

    private boolean locked() {
        // Both must hold: the toolbar is gone and the left drawer is locked closed.
        return activity.findViewById(R.id.toolbar).getVisibility() == View.GONE
                && activity.getDrawerLayout().getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    private int mainContainer() {
        return activity.findViewById(R.id.main_container).getVisibility();
    }

    @Test
    public void loginDialogSendsWhatWasTypedAndTheSessionCommandsAnswerThePages() {
        start();
        String show = "yudu:loginBoxShow:" + enc("Sign in") + ":" + enc("Work email") + ":PIN:" + enc("Forgot?") + ":" + enc("Log in");
        side(show);
        // A second show while the first dialog is up must not stack another one.
        side(show);
        assertEquals(1, shownDialogs());
        assertEquals("Sign in", text(androidx.appcompat.R.id.alertTitle));
        assertEquals("Forgot?", dialog().getButton(-3).getText().toString());
        TextView user = dialog().findViewById(R.id.usernameField);
        TextView password = dialog().findViewById(R.id.passwordField);
        assertEquals("Work email", user.getHint().toString());
        assertEquals("PIN", password.getHint().toString());
        user.setText("a@b.c");
        // The password holds a colon and a space, which must reach the script unchanged.
        password.setText("p:w d");
        click(-1);
        assertTrue(ran(sideView(), "AppApi.session.login(\"a@b.c\",\"p:w d\")"));
        // The neutral button sends the typed user name to the reset script.
        click(-3);
        assertEquals("AppApi.session.resetPassword(\"a@b.c\")", lastScript(sideView()));
        side("yudu:loginBoxMessage:" + enc("Wrong password") + ":true");
        assertEquals("Wrong password", text(R.id.loginStatus));
        side("yudu:loginBoxClose");
        assertFalse(dialog().isShowing());

        // Arguments that contain a colon must be URL-encoded to survive the colon-split command.
        side("yudu:goSubmitCredentials:" + enc("x@y.z") + ":" + enc("p:w d"));
        assertTrue(ran(sideView(), "AppApi.session.login(\"x@y.z\",\"p:w d\")"));
        side("yudu:goForgotPassword:" + enc("x@y.z"));
        assertTrue(ran(sideView(), "AppApi.session.resetPassword(\"x@y.z\")"));
        // The credentials response is passed on to the main page, not the side one.
        side("yudu:readerCredentialsResponse:x@y.z:secret");
        assertTrue(ran(mainView(), "wrapperAction.superLogin(\"x@y.z\",\"secret\")"));
        // With useStaticLoginPage set, a login message goes to the main page's onLoginIssue, and
        // the true flag becomes "error".
        side("yudu:configValues:" + enc("{\"useStaticLoginPage\":true}"));
        side("yudu:loginBoxMessage:" + enc("Locked out") + ":true");
        assertTrue(ran(mainView(), "onLoginIssue(\"Locked out\",\"error\")"));

        // The queued message waits for the main page to load, and two finished loads still show it
        // only once.
        side("yudu:queueErrorMessage:Expired");
        String shown = "AppApi.session.displayErrorMessage(\"Expired\")";
        assertFalse(ran(sideView(), shown));
        shadowOf(mainView()).getWebViewClient().onPageFinished(mainView(), "file:///a.html");
        shadowOf(mainView()).getWebViewClient().onPageFinished(mainView(), "file:///b.html");
        assertEquals(1, count(sideView(), shown));
    }

    @Test
    public void samlDialogShowsItsButtonAndStatusAndTheSessionOutcomesGoToTheWrapper() {
        start();
        // These strings give the retry label and the status text that the cancelled SAML session
        // shows at the end.
        side("yudu:localisableStrings:" + enc("{\"samlLogin.retry\":\"Retry\",\"login.auth.genericError\":\"Failed\"}"));
        side("yudu:samlLoginBoxShow:Continue:true");
        side("yudu:samlLoginBoxShow:Continue:true");
        assertEquals(1, shownDialogs());
        click(-1);
        assertTrue(lastScript(sideView()).startsWith("AppApi.session.onSessionAction("));
        side("yudu:samlLoginBoxMessage:" + enc("Signing in"));
        assertEquals("Signing in", text(R.id.loginStatus));
        side("yudu:samlLoginBoxClose");
        assertFalse(dialog().isShowing());
        // A false second argument hides the positive button.
        side("yudu:samlLoginBoxShow:Continue:false");
        assertEquals(View.GONE, dialog().getButton(-1).getVisibility());
        side("yudu:samlLoginBoxClose");

        side("yudu:goSamlSession:success:edition");
        assertTrue(ran(sideView(), "AppApi.saml.goSession(\"edition\")"));
        side("yudu:goSamlSession:error:edition:denied");
        assertTrue(ran(sideView(), "AppApi.saml.goSessionError(\"edition\",\"denied\")"));
        // A cancelled session goes home and shows the dialog again in its retry state.
        side("yudu:goSamlSession:cancelled");
        assertTrue(ran(sideView(), "AppApi.magicLinks.goHome()"));
        assertTrue(dialog().isShowing());
        assertEquals("Retry", dialog().getButton(-1).getText().toString());
        assertEquals("Failed", text(R.id.loginStatus));
    }

    @Test
    public void modalButtonsReportTheirOwnIndexAndTheOpenEditionAnswerIsRemembered() {
        start();
        String[] labels = {"b0", "b1", "b2"};
        // One to three labels show as many visible buttons.
        for (int buttons = 1; buttons <= 3; buttons++) {
            side("yudu:modal:Title:" + enc("A message") + ":" + String.join(":", Arrays.copyOf(labels, buttons)));
            assertEquals("A message", text(android.R.id.message));
            assertEquals(buttons, visibleButtons());
        }
        // Each button reports the index in its own label: if button -1 shows "b0", the script must
        // be callActionWithIndex(0).
        for (int which = -1; which >= -3; which--) {
            side("yudu:modal:Title:" + enc("A message") + ":" + String.join(":", labels));
            String label = dialog().getButton(which).getText().toString();
            click(which);
            assertFalse(dialog().isShowing());
            assertEquals("AppApi.modal.callActionWithIndex(" + label.substring(1) + ")", lastScript(sideView()));
        }

        // Two open-edition requests while one is shown add only one dialog.
        int before = shownDialogs();
        side(OPEN_EDITION);
        side(OPEN_EDITION);
        assertEquals(before + 1, shownDialogs());
        assertEquals("How?", text(android.R.id.message));
        click(-3);
        assertEquals("AppApi.openEditionModal.cancel()", lastScript(sideView()));
        side(OPEN_EDITION);
        click(-2);
        assertEquals("AppApi.openEditionModal.openLive()", lastScript(sideView()));
        side(OPEN_EDITION);
        AlertDialog asked = dialog();
        assertTrue(asked.isShowing());
        ((CheckBox) asked.findViewById(R.id.checkbox)).setChecked(true);
        click(-1);
        assertEquals("AppApi.openEditionModal.download()", lastScript(sideView()));
        side(OPEN_EDITION);
        assertSame(asked, dialog());
        assertFalse(asked.isShowing());
        assertEquals("AppApi.openEditionModal.download()", lastScript(sideView()));
    }

    @Test
    public void settingsPageShowsWithTheAppNameAndItsAnswerIsWhatTheNextOpenEditionFollows() {
        start();
        // The editions page takes its title from this string; the settings page then shows the
        // app's name instead.
        side("yudu:localisableStrings:" + enc("{\"toolbar.title.editions-page\":\"Editions\"}"));
        side("yudu:goURI:" + enc("editionList/index.html"));
        assertEquals("Editions", activity.getSupportActionBar().getTitle().toString());
        activity.getDrawerLayout().openDrawer(Gravity.LEFT);
        idle();
        side("yudu:goSettings");
        assertTrue(fragment("settingsFragment").isVisible());
        assertFalse(fragment("mainFragment").isVisible());
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
        assertEquals("Reader", activity.getSupportActionBar().getTitle().toString());
        View page = fragment("settingsFragment").getView();
        // Choosing open live on the settings page answers the next request at once, with no
        // dialog.
        page.findViewById(R.id.settings_open_edition_open_live).performClick();
        idle();
        int before = shownDialogs();
        side(OPEN_EDITION);
        assertEquals(before, shownDialogs());
        assertEquals("AppApi.openEditionModal.openLive()", lastScript(sideView()));
        // Choosing ask brings the dialog back; the neutral click closes it before going back.
        page.findViewById(R.id.settings_open_edition_ask).performClick();
        side(OPEN_EDITION);
        assertTrue(dialog().isShowing());
        click(-3);

        // Back from the settings page shows the main page again.
        activity.onBackPressed();
        idle();
        assertTrue(fragment("mainFragment").isVisible());
        assertFalse(fragment("settingsFragment").isVisible());
    }

    @Test
    public void appLockHidesTheToolbarAndLocksTheDrawerUntilASecureLockScreenLetsStartupContinue() {
        start();
        // Locking hides the toolbar and locks the drawer; unlocking undoes both.
        side("yudu:setAppLockedState:true");
        assertTrue(locked());
        side("yudu:setAppLockedState:false");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.getDrawerLayout().getDrawerLockMode(Gravity.LEFT));

        // With a secure lock screen, startup goes on; without one, the forced security page shows
        // and the app locks.
        secureLockScreen(true);
        side("yudu:handleForcedSecurity");
        assertTrue(ran(sideView(), "AppApi.continueStartup()"));
        assertFalse(locked());
        secureLockScreen(false);
        side("yudu:handleForcedSecurity");
        assertTrue(ran(sideView(), "AppApi.showForcedSecurityPage()"));
        assertTrue(locked());

        // With forceDeviceAuthentication set, each restart here repeats the check; the scripts are
        // cleared so only what the restart ran is matched.
        side("yudu:configValues:" + enc("{\"forceDeviceAuthentication\":true}"));
        side("yudu:setAppLockedState:false");
        scripts(sideView()).clear();
        restart();
        assertTrue(ran(sideView(), "AppApi.showForcedSecurityPage()"));
        assertTrue(locked());
        secureLockScreen(true);
        restart();
        assertTrue(ran(sideView(), "AppApi.continueStartup()"));
        assertFalse(locked());
    }

    private void reauthenticateAfter(int seconds) {
        side("yudu:configValues:" + enc("{\"enableDeviceReauthentication\":true,\"deviceReauthenticationTime\":" + seconds + "}"));
    }

    @Test
    public void reauthenticationHidesTheScreenOnStartAfterItsTimeUntilTheUserIsRecognised() throws Exception {
        start();
        reauthenticateAfter(3600);
        assertEquals(View.VISIBLE, mainContainer());
        secureLockScreen(true);
        restart();
        // The main container is hidden and the biometric prompt's fragment is added until the user
        // is recognised.
        assertEquals(View.INVISIBLE, mainContainer());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        activity.onReauthenticated();
        assertEquals(View.VISIBLE, mainContainer());
        // Within 3600 seconds of being recognised, a restart keeps the screen shown.
        restart();
        assertEquals(View.VISIBLE, mainContainer());

        secureLockScreen(false);
        // A time of 0 seconds makes the next start after any delay ask again.
        reauthenticateAfter(0);
        secureLockScreen(true);
        restart();
        assertEquals(View.INVISIBLE, mainContainer());
        // A result of OK for request code 2 counts as recognised and shows the screen.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, mainContainer());
        // The sleep lets time pass since that success, so the 0-second limit has run out by the
        // next restart.
        Thread.sleep(5);
        restart();
        assertEquals(View.INVISIBLE, mainContainer());
        // A cancelled result finishes the activity.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Launches with one extra; the side page must at once ask for the editions.
     */
    private void startWith(String extra, String value) {
        controller = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra(extra, value)).setup();
        activity = controller.get();
        idle();
        assertTrue(ran(sideView(), "AppApi.editions.urgentRequestData()"));
    }

    private void persistEditions() {
        // One accessible edition, id 5, which both intents point at.
        side("yudu:persistEditions:false:a@b.c:false:" + enc("{\"5\":{\"editionId\":5,\"accessibility\":\"accessible\",\"needsKey\":false}}"));
    }

    @Test
    public void notificationIntentsOpenTheirEditionOrDeepLinkOnceTheEditionsArrive() {
        startWith("editionId", "5");
        persistEditions();
        // An editionId extra reloads the wrapper with that edition and page 1.
        String reload = WRAPPER + "?goToEditionListWithEdition=5&atPageNumber=1";
        assertEquals(reload, shadowOf(sideView()).getLastLoadedUrl());
        // A later config and editions update must not open the edition a second time.
        side("yudu:configValues:" + enc("{}"));
        persistEditions();
        assertFalse(scripts(sideView()).stream().anyMatch(script -> script.startsWith("AppApi.magicLinks.goEdition(")));

        // A fresh activity: the deep link's edition and page, 5 and 2, lead the goEdition call
        // once the editions arrive.
        startWith("deepLink", "androidreader://pageLink/editionId/5/pageNumber/2/");
        side("yudu:configValues:" + enc("{}"));
        persistEditions();
        assertTrue(lastScript(sideView()).startsWith("AppApi.magicLinks.goEdition(5,2,"));
    }
}
