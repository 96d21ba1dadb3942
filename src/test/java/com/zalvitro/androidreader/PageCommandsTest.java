/*
 * Checks how the activity answers yudu: commands and plain links coming from its web views. The
 * tests hand URLs to the side view, the main view or the in-app browser, then inspect the scripts
 * each view received, the URL it last loaded, toolbar, spinner and drawer state, and the intents
 * started. Most commands are answered on the page that asked, as AppApi calls whose arguments are
 * quoted, URL-encoded or converted. Unknown commands and unfinished multipart commands get
 * AppApi.comms.sendNextQueuedCommand(). Several behaviours change once config values have arrived,
 * such as app links turning from wrapper reloads into scripts, so most tests call config() first.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;

import air.com.yudu.ReaderAIR2966641.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class PageCommandsTest extends AppTestBase {
    /**
     * The JSON is left open so config() can append extra keys before the closing brace; goWeb to
     * onlineEditionHost hides the toolbar while other hosts show it.
     */
    private static final String CONFIG = "{\"start-page\":\"start/index.html\",\"home-page\":\"home/index.html\","
            + "\"help-page\":\"help/index.html\",\"login-page\":\"login/index.html\",\"editions-page\":\"editionList/index.html\","
            + "\"downloads-page\":\"editionList/index.html?downloadsOnly=true\",\"onlineEditionHost\":\"editions.example.com\"";

    private void config(String more) {
        // more must be empty or begin with a comma, since it is spliced in before the closing
        // brace.
        side("yudu:configValues:" + enc(CONFIG + more + "}"));
    }

    private void goUri(String page) {
        side("yudu:goURI:" + enc(page));
    }

    private String loaded(String tag) {
        return shadowOf((WebView) fragment(tag).getView()).getLastLoadedUrl();
    }

    private String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        // The action bar title may be unset, which is returned as null.
        return title == null ? null : title.toString();
    }

    private int toolbarVisibility() {
        return activity.findViewById(R.id.toolbar).getVisibility();
    }

    private void back() {
        // idle() lets posted work run before the caller asserts.
        activity.onBackPressed();
        idle();
    }

    /** The intents started since the last call, but for the permission request at start. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Drains the shadow's queue, so each call returns only intents started since the previous
        // call; String.valueOf keeps a null action from failing the suffix check.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!String.valueOf(intent.getAction()).endsWith("REQUEST_PERMISSIONS")) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void configValuesAndStringsLoadAndTheWrapperCountsAsLoaded() {
        start();
        // isWrapperLoaded is false at start and true once config values and localisable strings
        // have both been received.
        assertFalse(activity.isWrapperLoaded());
        config(",\"useCustomTabs\":true,\"customTabs\":[{\"src\":\"news/index.html\",\"isExternal\":false}]");
        // The key toolbar.title.home-page pairs with CONFIG's home-page entry, so home/index.html
        // gets the title Home.
        side("yudu:localisableStrings:" + enc("{\"toolbar.title.home-page\":\"Home\"}"));
        assertTrue(activity.isWrapperLoaded());
        goUri("home/index.html");
        assertEquals("Home", title());
        goUri("news/index.html");
        // Going back from help to a page listed in customTabs does not load it directly; the side
        // page is asked to open the custom tab.
        goUri("help/index.html");
        back();
        assertEquals("AppApi.magicLinks.goCustomTab(" + JSONObject.quote("news/index.html") + ")", lastScript(sideView()));
    }

    @Test
    public void goUriGoWebPostWebAndReloadMainLoadTheMainPage() {
        start();
        config("");
        goUri("home/index.html");
        // Relative pages load from the bundled content assets, and opening one also leaves the
        // left drawer closed.
        assertEquals("file:///android_asset/content/home/index.html", loaded("mainFragment"));
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));

        side("yudu:goWeb:" + enc("https://editions.example.com/e/5"));
        assertEquals("https://editions.example.com/e/5", loaded("mainFragment"));
        assertEquals(View.GONE, toolbarVisibility());
        side("yudu:goWeb:" + enc("https://news.example.com/a"));
        assertEquals("https://news.example.com/a", loaded("mainFragment"));
        assertEquals(View.VISIBLE, toolbarVisibility());

        // postWeb's last argument false turns cookie acceptance off; the next reloadMain turns it
        // back on.
        side("yudu:postWeb:" + enc("https://login.example.com/sso") + ":" + enc("user=a&b=1") + ":false");
        assertFalse(CookieManager.getInstance().acceptCookie());

        side("yudu:reloadMain:" + enc("help/index.html"));
        assertEquals("file:///android_asset/content/help/index.html", loaded("mainFragment"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        // reloadMain loads absolute URLs as given and relative ones from the assets.
        side("yudu:reloadMain:" + enc("https://news.example.com/b"));
        assertEquals("https://news.example.com/b", loaded("mainFragment"));
    }

    @Test
    public void theBackKeyWalksTheRecordedHistory() {
        start();
        config("");
        goUri("home/index.html");
        goUri("editionList/index.html?downloadsOnly=true");
        goUri("help/index.html");
        // Back from help returns to downloads by asking the side page for goToMyDownloads rather
        // than loading the page itself.
        back();
        assertEquals("AppApi.magicLinks.goToMyDownloads()", lastScript(sideView()));
        // Since the next back reaches home, reopening the page already showing adds no second
        // history entry.
        goUri("editionList/index.html?downloadsOnly=true");
        back();
        assertEquals("AppApi.magicLinks.goHome()", lastScript(sideView()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void plainLinksGoToTheAppThatHandlesThem() {
        start();
        // side returns true when the app takes the link over; mailto opens a chooser wrapped
        // around a SENDTO intent.
        assertTrue(side("mailto:help@example.com"));
        Intent chooser = started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(side("tel:+441234567"));
        assertEquals(Intent.ACTION_DIAL, started().get(0).getAction());
        assertFalse(side("https://example.com/a?q=100%"));
        // Other schemes go to the app that handles them, with the URL as the intent's data;
        // openExternally=true or yuduBrowser=system sends https links out as well.
        assertTrue(side("spotify:track:12"));
        assertEquals("spotify:track:12", started().get(0).getDataString());
        for (String url : new String[] {"https://example.com/a?openExternally=true", "https://example.com/b?yuduBrowser=system"}) {
            assertTrue(side(url));
            assertEquals(url, started().get(0).getDataString());
        }
        assertTrue(side("https://example.com/doc.pdf"));
        // A PDF opens in the in-app browser's pdf.js viewer, with its URL encoded into the file
        // parameter.
        assertTrue(loaded("inAppBrowserFragment").startsWith("file:///android_asset/content/pdfjs/web/viewer.html?file=https%3A%2F%2Fexample.com"));
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertTrue(side("https://example.com/page"));
        assertEquals("https://example.com/page", loaded("inAppBrowserFragment"));
        assertTrue(fragment("inAppBrowserFragment").isVisible());
        // A PDF link from inside the in-app browser starts no outside app, and done then returns
        // to the main page.
        send((WebView) fragment("inAppBrowserFragment").getView(), "https://example.com/doc.pdf");
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertTrue(fragment("mainFragment").isVisible());
        assertTrue(started().isEmpty());
    }

    @Test
    public void appLinksOpenEditionsAndTabsThroughTheWrapper() {
        start();
        side("androidreader://pageLink/editionId/5/pageNumber/3/");
        // Before config arrives, app links reload the side wrapper page with the request in its
        // query.
        assertEquals("file:///android_asset/content/wrapper/index.html?goToEditionListWithEdition=5&atPageNumber=3", shadowOf(sideView()).getLastLoadedUrl());
        assertTrue(side("androidreader://downloads"));
        assertEquals("file:///android_asset/content/wrapper/index.html?goToTab=downloads", shadowOf(sideView()).getLastLoadedUrl());
        config("");
        side("androidreader://pageLink/editionId/7/");
        // After config they become scripts, and a missing page number becomes page 1.
        assertEquals("AppApi.magicLinks.goEdition(7,1,\"\",\"restricted\")", lastScript(sideView()));
        side("androidreader://downloads");
        assertEquals("AppApi.magicLinks.goTab(\"downloads\")", lastScript(sideView()));
        side("androidreader://latest-edition");
        // With no latest edition known yet, latest-edition falls back to the downloads tab.
        assertEquals("AppApi.magicLinks.goTab(\"downloads\")", lastScript(sideView()));
        String latest = enc("{\"editionId\":\"9\",\"userId\":\"\"}");
        side("yudu:latestEdition:" + latest);
        // latestEdition hands the encoded JSON to the main page and opens edition 9 from the side
        // page; sending the same value again only asks for the next queued command.
        assertEquals("setLatestEdition(\"" + latest + "\")", lastScript(mainView()));
        assertEquals("AppApi.magicLinks.goLatestEdition(9,\"\",\"restricted\")", lastScript(sideView()));
        side("yudu:latestEdition:" + latest);
        assertEquals("AppApi.comms.sendNextQueuedCommand()", lastScript(sideView()));
    }

    @Test
    public void theInAppBrowserToolbarDrivesTheBrowser() {
        start();
        side("yudu:openInAppBrowser:" + enc("https://example.com/a"));
        WebView browser = (WebView) fragment("inAppBrowserFragment").getView();
        int sideScripts = scripts(sideView()).size();
        // goHome from a remote page in the browser is accepted but sends nothing to the side page;
        // from the bundled terms page below, it goes through as goHome.
        assertTrue(send(browser, "yudu:goHome"));
        assertEquals(sideScripts, scripts(sideView()).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_nav_back_button).getVisibility());
        shadowOf(browser).pushEntryToHistory("https://example.com/a");
        shadowOf(browser).pushEntryToHistory("https://example.com/b");
        activity.findViewById(R.id.toolbar_nav_back_button).performClick();
        activity.findViewById(R.id.toolbar_nav_forward_button).performClick();
        activity.findViewById(R.id.toolbar_nav_refresh_button).performClick();
        idle();
        // Two history entries let back and forward work, and each toolbar button reaches the
        // WebView exactly once.
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals(1, shadowOf(browser).getGoForwardInvocations());
        assertEquals(1, shadowOf(browser).getReloadInvocations());

        // Open externally starts an intent for remote pages only; for a bundled asset page nothing
        // is started.
        activity.findViewById(R.id.toolbar_nav_open_externally_button).performClick();
        assertTrue(started().get(0).getDataString().startsWith("https://example.com/"));
        browser.loadUrl("file:///android_asset/content/terms.html");
        activity.findViewById(R.id.toolbar_nav_open_externally_button).performClick();
        assertTrue(started().isEmpty());
        send(browser, "yudu:goHome");
        assertEquals("AppApi.magicLinks.goHome()", lastScript(sideView()));

        // Done removes the browser fragment, shows the main page again and hides the navigation
        // buttons.
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertNull(fragment("inAppBrowserFragment"));
        assertTrue(fragment("mainFragment").isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_nav_back_button).getVisibility());
    }

    @Test
    public void articlesOpenFullScreenAndBackReturnsToTheMainPage() {
        start();
        side("yudu:hideSideWebView");
        String articles = "file:///data/editions/5/html/htmlArticles/index.html";
        side("yudu:openInArticleFragment:" + enc(articles));
        // The article fragment takes the whole screen and hides the toolbar; back removes it and
        // tells the side page the edition was closed.
        assertTrue(fragment("articleFragment").isVisible());
        assertEquals(articles, loaded("articleFragment"));
        assertEquals(View.GONE, toolbarVisibility());
        back();
        assertNull(fragment("articleFragment"));
        assertTrue(fragment("mainFragment").isVisible());
        assertEquals(View.VISIBLE, toolbarVisibility());
        assertTrue(scripts(sideView()).contains("AppApi.viewState.closedEdition()"));

        // These article commands go to the side page whole, as the quoted argument of
        // handleMessage.
        for (String command : new String[] {"yudu:openArticleView:5:p", "yudu:exitArticleView:5:p"}) {
            side(command);
            assertEquals("AppApi.handleMessage(\"" + command + "\")", lastScript(sideView()));
        }
        side("yudu:openArticleViewForLiveEdition:5:news");
        // openArticleViewForLiveEdition passes its two arguments as separate quoted strings.
        assertEquals("AppApi.articleView.openForLiveEdition(\"5\",\"news\")", lastScript(sideView()));
        config("");
        // With an online edition in the main view, exitedArticleView goes to the main page's
        // wrapperAction instead of the side page.
        side("yudu:goWeb:" + enc("https://editions.example.com/e/5"));
        side("yudu:exitedArticleView:5:p");
        assertEquals("wrapperAction.handleMessage(\"yudu:exitedArticleView:5:p\")", lastScript(mainView()));
    }

    @Test
    public void editionListsAndCategoriesReachTheMainPageAndTheSpinner() {
        start();
        config("");
        goUri("editionList/index.html");
        String categories = enc("[{\"id\":\"all\",\"title\":\"All\",\"value\":\"w\"},"
                + "{\"id\":\"news\",\"title\":\"News\",\"selected\":true,\"value\":{\"ids\":[1]}}]");
        side("yudu:editionList:" + enc("[{\"editionId\":1}]") + ":x:" + categories);
        String list = lastOf(mainView(), "AppApi.editionList(");
        // The list arrives encoded twice (%255B is an encoded %5B, the escape for [), followed by
        // an encoded empty object, a number, chunk index 0 and chunk count 1.
        assertTrue(list, list.matches("AppApi\\.editionList\\(\"%255B%257B.*%257D%255D\",\"%257B%257D\",\\d+,0,1\\)"));
        assertTrue(scripts(mainView()).contains("AppApi.categoriesList(\"" + categories + "\")"));

        Spinner spinner = activity.findViewById(R.id.toolbar_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        // The spinner selects the category marked selected, which at once sends
        // nativeSelectCategory with its value as raw JSON; a string value such as "w" is sent
        // quoted.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("AppApi.nativeSelectCategory(\"news\",{\"ids\":[1]})", lastScript(mainView()));
        side("yudu:selectCategory:all");
        assertEquals("AppApi.nativeSelectCategory(\"all\",\"w\")", lastScript(mainView()));
        side("yudu:editionListRetrieved:true");
        assertEquals("AppApi.editionListRetrieved(true)", lastScript(mainView()));
        // An unparsable category list leaves the spinner as it was, so position 1 still selects
        // news.
        side("yudu:categories:" + enc("oops"));
        spinner.setSelection(1);
        idle();
        assertEquals("AppApi.nativeSelectCategory(\"news\",{\"ids\":[1]})", lastScript(mainView()));

        goUri("home/index.html");
        // The spinner shows only on the edition list page; returning from the article view,
        // settings or the in-app browser restores it.
        assertEquals(View.GONE, spinner.getVisibility());
        goUri("editionList/index.html");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        side("yudu:openInArticleFragment:" + enc("file:///data/a.html"));
        back();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        side("yudu:goSettings");
        back();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        side("yudu:openInAppBrowser:" + enc("https://example.com/a"));
        send((WebView) fragment("inAppBrowserFragment").getView(), "https://example.com/doc.pdf");
        activity.findViewById(R.id.toolbar_nav_done_button).performClick();
        idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void anEditionListTooLongForOneCallGoesInChunksThatKeepEachEscapeWhole() throws Exception {
        start();
        // 3 + 180000 × 3 gives 540003 characters, which the view sends as 2 chunks.
        StringBuilder editions = new StringBuilder("abc");
        for (int i = 0; i < 180000; i++) {
            editions.append("%41");
        }
        side("yudu:editionList:" + editions);
        List<String> chunks = new ArrayList<>();
        Pattern call = Pattern.compile("AppApi\\.editionList\\(\"(.*)\",\"(.*)\",(\\d+),(\\d),(\\d)\\)");
        for (String script : scripts(mainView())) {
            Matcher matcher = call.matcher(script);
            if (matcher.matches()) {
                // Each call carries its chunk index (group 4) and the chunk count (group 5); the
                // pattern accepts single digits only.
                assertEquals(String.valueOf(chunks.size()), matcher.group(4));
                assertEquals("2", matcher.group(5));
                chunks.add(matcher.group(1));
                // URLDecoder throws IllegalArgumentException on a cut escape such as %4, so
                // decoding each chunk on its own proves that no %41 was split.
                URLDecoder.decode(matcher.group(1), "UTF-8");
            }
        }
        assertEquals(2, chunks.size());
        // Joined and decoded, the chunks give back the sent text exactly.
        assertEquals(editions.toString(), URLDecoder.decode(chunks.get(0) + chunks.get(1), "UTF-8"));
    }

    @Test
    public void theCombinedDownloadsToggleSwitchesBetweenOwnedAndDownloaded() {
        start();
        config(",\"enableCombinedDownloadsView\":true");
        goUri("editionList/index.html?downloadsOnly=true&view=owned");
        SegmentedButtonGroup toggle = activity.findViewById(R.id.combined_downloads_button_group);
        // With combined view enabled, a downloads-only page shows the toggle; segment 1 asks for
        // downloaded and segment 0 for owned.
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.getChildAt(1).performClick();
        assertEquals("AppApi.goToCombinedDownloads(\"downloaded\")", lastScript(mainView()));
        toggle.getChildAt(0).performClick();
        assertEquals("AppApi.goToCombinedDownloads(\"owned\")", lastScript(mainView()));
    }

    @Test
    public void editionRequestsAreRelayedToTheWrapperWithTheirArgumentsInPlace() {
        start();
        // Each pair maps a command to the script the side page should get: numbers stay bare, text
        // is quoted, "last" becomes -1, and the email does not appear, the call carrying an empty
        // string and the accessibility instead.
        String[][] relays = {
            {"alertUpdateAvailable:5", "AppApi.editions.showUpdateAvailableModal(5)"},
            {"gimmeKey:5", "AppApi.editions.trySendKeyForId(5)"},
            {"clickDownloadingEdition:5", "AppApi.editions.showDownloadingModal(5)"},
            {"editionDownloadRequest:5", "AppApi.editions.requestEditionDownload(5)"},
            {"requestFixedLayoutViewOpenLive:5", "AppApi.editions.requestFixedLayoutViewOpenLive(5)"},
            {"editionRequest:5:true:My%20Title", "AppApi.editions.requestEdition(5,true,\"My%20Title\")"},
            {"editionRequest:6:false", "AppApi.editions.requestEdition(6,false)"},
            {"goCategory:news", "AppApi.magicLinks.goCategory(\"news\")"},
            {"goEdition:5:3", "AppApi.magicLinks.goEdition(5,3,\"\",\"restricted\")"},
            {"goEdition:5:last", "AppApi.magicLinks.goEdition(5,-1,\"\",\"restricted\")"},
            {"goLatestEdition:a%40example.com:8", "AppApi.magicLinks.goLatestEdition(8,\"\",\"restricted\")"},
            {"restrictedEditionRequest:true:false", "AppApi.editions.displayCannotOpenEditionUI(true,false)"},
            {"restrictedWithFreePagesEditionRequest:5:true", "AppApi.editions.tryOpenRestrictedWithFreePagesDownload(5,\"\")"},
            {"restrictedWithFreePagesEditionRequest:5:false", "AppApi.editions.requestRestrictedWithFreePagesEdition(5)"},
            {"startOpeningDownloadedEdition:5", "AppApi.editions.openDownloadedEditionInPreferredView(5)"},
            {"startOpeningDownloadedEditionWithQueryString:5:page%3D2", "AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString(5,\"page=2\")"},
            {"openExternalUrl:https://example.com/a", "AppApi.utils.openExternalUrl(" + JSONObject.quote("https://example.com/a") + ")"},
        };
        for (String[] relay : relays) {
            assertTrue(side("yudu:" + relay[0]));
            // relay[0] is the failure message, so a mismatch names the command.
            assertEquals(relay[0], relay[1], lastScript(sideView()));
        }
        side("yudu:openInBrowser:" + enc("https://example.com/b"));
        // openInBrowser starts an outside app with the decoded URL.
        assertEquals("https://example.com/b", started().get(0).getDataString());
    }

    @Test
    public void aMultipartCommandRunsOnceAllItsPartsHaveArrivedInAnyOrder() {
        start();
        // Part 1 of 2 arrives first and only asks for the next queued command; when part 0
        // arrives, the parts are joined in index order into yudu:goCategory:news and run.
        side("yudu:multipart:m1:1:2:" + enc("egory:news"));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", lastScript(sideView()));
        side("yudu:multipart:m1:0:2:" + enc("yudu:goCat"));
        assertEquals("AppApi.magicLinks.goCategory(\"news\")", lastScript(sideView()));
        // A lone part 1 reusing the finished id m1 waits again instead of running.
        side("yudu:multipart:m1:1:2:" + enc("egory:sport"));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", lastScript(sideView()));
    }

    @Test
    public void appCommandsAreRelayedToThePageThatAsked() {
        start();
        String[][] relays = {
            {"goHome", "AppApi.magicLinks.goHome()"}, {"goHelp", "AppApi.magicLinks.goHelp()"},
            {"goLogin", "AppApi.magicLinks.goLogin()"}, {"goLogout", "AppApi.magicLinks.goLogout()"},
            {"goToMyDownloads", "AppApi.magicLinks.goToMyDownloads()"}, {"goToMyEditions", "AppApi.magicLinks.goToMyEditions()"},
            {"goToMyOwned", "AppApi.magicLinks.goToMyOwned()"}, {"editionsGiveList", "AppApi.editions.giveList()"},
            {"confirmEditionListRetrieved", "AppApi.editions.confirmListRetrieved()"},
            {"readerNeedsCredentials", "AppApi.session.readerCredentialsRequest()"},
            {"superLogin", "AppApi.session.tryShowLoginUI(true)"},
        };
        for (String[] relay : relays) {
            assertTrue(side("yudu:" + relay[0]));
            assertEquals(relay[1], lastScript(sideView()));
        }
        int sideScripts = scripts(sideView()).size();
        // A command from the main page is answered on the main page only, leaving the side page's
        // scripts unchanged.
        main("yudu:startNoConnectionMode");
        assertEquals(sideScripts, scripts(sideView()).size());
        assertEquals("AppApi.startNoConnectionMode()", lastScript(mainView()));

        side("yudu:hideSideWebView");
        // hideSideWebView closes the left drawer and showSideWebView opens it.
        assertFalse(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
        side("yudu:showSideWebView");
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT));
        // Unknown commands, with or without arguments, are still reported as handled and answered
        // with sendNextQueuedCommand.
        assertTrue(side("yudu:noSuchCommand"));
        assertTrue(side("yudu:noSuchCommand:with:arguments"));
        assertEquals("AppApi.comms.sendNextQueuedCommand()", lastScript(sideView()));
    }

    private static String lastOf(WebView view, String prefix) {
        // Keeps overwriting found, so the result is the last matching script, or null when none
        // starts with the prefix.
        String found = null;
        for (String script : scripts(view)) {
            if (script.startsWith(prefix)) {
                found = script;
            }
        }
        return found;
    }
}
