/*
 * Turns navigation requests from a reader WebView into native actions. The mailto, tel and
 * app-scheme URLs start intents or go to the bridge. Other non-yudu URLs are opened as external
 * links, routed inside the app, or left for the WebView to load. URLs with the yudu scheme are
 * commands from page JavaScript: colon-separated segments name the command and carry its
 * arguments, and most are handed to a private handler that calls the NativeBridge, the
 * DownloadManager or AccessManager singletons, or JavaScript functions through the bridge. Long
 * commands can arrive split over several multipart URLs, which are buffered and re-dispatched once
 * complete, and the fragment role and subfragment type decide the reply call style and whether
 * commands are accepted.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR2966641.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.device.DeviceChecks;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.downloads.DownloadObserver;
import com.zalvitro.androidreader.firebase.PushNotifications;
import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;
import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.SubfragmentType;
import com.zalvitro.androidreader.helpers.CategoryEncoder;
import com.zalvitro.androidreader.helpers.DownloadsViewMode;
import com.zalvitro.androidreader.helpers.ExternalLinks;
import com.zalvitro.androidreader.helpers.FeatureFlags;
import com.zalvitro.androidreader.helpers.LocalizedStrings;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.UrlDecoder;
import com.zalvitro.androidreader.helpers.UriEncoder;
import com.zalvitro.androidreader.helpers.UrlUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * State lives in the instance: the partial multipart commands and the subfragment type, which the
 * host can change through setSubfragmentType.
 */
public class ReaderWebViewClient extends WebViewClient {
    /**
     * Maps the first multipart segment (the key of a split command) to an array sized by the
     * announced part count; slots stay null until their part arrives, and the entry is removed
     * once every slot holds non-blank text.
     */
    private Map<String, String[]> pendingParts = new HashMap<String, String[]>();
    /**
     * Fixed at construction; MAIN_FRAGMENT and SIDE_FRAGMENT choose between callWithVarArgs and
     * callWithArgs for replies, other roles skip those role-dependent replies, and only
     * MAIN_FRAGMENT reacts to onPageFinished.
     */
    private FragmentRole fragmentRole;
    /**
     * Starts as MAIN_SUBFRAGMENT. While it is IN_APP_BROWSER_SUBFRAGMENT, yudu commands are
     * ignored unless the current page is internal, routeUrl stops opening another in-app browser,
     * and finished main pages refresh browser navigation.
     */
    private SubfragmentType subfragmentType;
    private NativeBridge bridge;

    public ReaderWebViewClient(NativeBridge bridge, FragmentRole fragmentRole) {
        this.bridge = bridge;
        this.fragmentRole = fragmentRole;
        this.subfragmentType = SubfragmentType.MAIN_SUBFRAGMENT;
    }

    private void reloadMain(String url) {
        bridge.reloadMain(url);
    }

    private void requestFixedLayoutViewOpenLive(String editionId) {
        bridge.callWithArgs("AppApi.editions.requestFixedLayoutViewOpenLive", editionId);
    }

    /**
     * The status text arrives encoded in one segment, so it is decoded before the bridge shows it.
     */
    private void samlLoginBoxMessage(String url) {
        url = UrlDecoder.decode(url);
        bridge.setSamlStatus(url);
    }

    private void selectCategory(String categoryName) {
        bridge.selectCategory(categoryName);
    }

    /**
     * Decodes the segment and stores it as the session string; fetchSessionData later reads it
     * back from the same store and re-encodes it for the page.
     */
    private void sendSessionData(String sessionData) {
        sessionData = UrlDecoder.decode(sessionData);
        Reader.getUserStore().setSessionData(sessionData);
    }

    /**
     * ACTION_DIAL with the whole tel: URL opens the dialer with the number filled in without
     * placing the call; the failure message resource is passed to tryStartActivity along with the
     * intent.
     */
    private void dialPhone(String url) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        bridge.tryStartActivity(intent, R.string.tel_intent_failure_message);
    }

    /**
     * Only shows a spinner for the edition; no purchase call is made here.
     */
    private void tryPurchaseEdition(String editionId) {
        bridge.showSpinnerFor(editionId);
    }

    /**
     * Long.parseLong throws NumberFormatException on a non-numeric id; nothing here catches it, so
     * it leaves shouldOverrideUrlLoading. The same holds for the other id parsers below that lack
     * a try block.
     */
    private void updateDownloadedEdition(String id) {
        Long itemId = Long.parseLong(id);
        DownloadManager.INSTANCE.updateDownload(itemId);
    }

    /**
     * The JSON is passed on undecoded; the argument-free app command of the same name calls this
     * with an empty string.
     */
    private void updateDownloadsAccesses(String accessJSON) {
        DownloadManager.INSTANCE.updateAccesses(accessJSON);
    }

    private void openBrowser(String fullUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
        bridge.tryStartActivity(intent, R.string.browser_intent_failure_message);
    }

    /**
     * Order decides the route: an online edition that is not a PDF opens in the edition viewer,
     * then anything UrlUtils marks external goes to the system browser, then PDFs go to the PDF
     * viewer, then any other URL opens in the in-app browser. A PDF that is also marked external
     * therefore goes to the browser, not openPdf. Inside the in-app browser the last step returns
     * false, so that WebView loads the URL itself.
     */
    private boolean routeUrl(String url){
        if(UrlUtils.isOnlineEditionUrl(url) && !UrlUtils.isPdfUrl(url)){
            bridge.showEdition(url);
            return true;
        } else if(UrlUtils.shouldOpenExternally(url)){
            openBrowser(url);
            return true;
        } else if(UrlUtils.isPdfUrl(url)){
            bridge.openPdf(url);
            return true;
        } else if(subfragmentType!= SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT){
            bridge.openInAppBrowser(url);
            return true;
        }

        return false;
    }

    private void showUpdateAvailableModal(String editionID) {
        bridge.callWithArgs("AppApi.editions.showUpdateAvailableModal", editionID);
    }

    private void goSettings() {
        bridge.showSettings();
        bridge.hideSideWebView();
    }

    /**
     * Two separate gates. The list is saved natively only when the categories-in-downloads flag is
     * on and the combined view flag is off. It is sent to the page (encoded as a JS argument) and
     * to the native category list (decoded) when the view mode always shows categories, or shows
     * them when enabled and that same flag pair holds.
     */
    private void loadCategories(final String categoriesJSON) {
        if (FeatureFlags.isEnabled("enableCategoriesInDownloadsView") && !FeatureFlags.isEnabled("enableCombinedDownloadsView")) {
            bridge.saveCategoryList(categoriesJSON);
        }
        if (DownloadsViewMode.INSTANCE.showsCategories() ||
                (DownloadsViewMode.INSTANCE.showsCategoriesWhenEnabled() &&
                        FeatureFlags.isEnabled("enableCategoriesInDownloadsView") &&
                        !FeatureFlags.isEnabled("enableCombinedDownloadsView"))) {
            bridge.callWithVarArgs("AppApi.categoriesList",CategoryEncoder.encode(categoriesJSON));
            bridge.populateCategories(UrlDecoder.decode(categoriesJSON));
        }
    }

    private void showDownloadingModal(String downloadId) {
        bridge.callWithArgs("AppApi.editions.showDownloadingModal", downloadId);
    }

    /**
     * Decodes the segment and parses it as a JSON object for FeatureFlags; malformed JSON is
     * logged and FeatureFlags.load is not called.
     */
    private void loadConfigValues(final String configData) {
        try {
            FeatureFlags.load(new JSONObject(UrlDecoder.decode(configData)));
        } catch (JSONException e) {
            Log.e("ConfigValues", "Failed to load the config values", e);
        }
    }

    private void downloadCancel(final String id) {
        Long itemId = Long.parseLong(id);
        DownloadManager.INSTANCE.cancelDownload(itemId.longValue());
    }

    private void downloadDelete(final String id) {
        Long itemId = Long.parseLong(id);
        DownloadManager.INSTANCE.deleteDownload(itemId);
    }

    /**
     * The whole encoded segment is parsed by Download itself before the manager is asked to start
     * it.
     */
    private void downloadRequest(final String encodedDownload) {
        Download download = Download.createFromEncodedString(encodedDownload);
        DownloadManager.INSTANCE.startDownload(download);
    }

    private void editionDownloadRequest(String editionID) {
        bridge.callWithArgs("AppApi.editions.requestEditionDownload", editionID);
    }

    private void sendKeyForId(final String id) {
        bridge.callWithArgs("AppApi.editions.trySendKeyForId", id);
    }

    /**
     * Always forwards the list; only when both category flags are on (the combined downloads view)
     * does it also update download categories, the opposite combined-view condition to the one
     * loadCategories uses.
     */
    private void showEditionList(String categoriesData) {
        bridge.sendEditionList(categoriesData);
        if (FeatureFlags.isEnabled("enableCategoriesInDownloadsView") && FeatureFlags.isEnabled("enableCombinedDownloadsView")) {
            bridge.updateDownloadCategories(categoriesData);
        }
    }

    private void goForgotPassword(final String goPath) {
        bridge.resetPassword(goPath);
    }

    private void gaMessage(String gaMessageData) {
        bridge.sendGaMessage(gaMessageData);
    }

    /**
     * Looks up the stored live URL for the numeric id and sends it back as a quoted JS string
     * literal, so quotes or backslashes in the URL are escaped.
     */
    private void getLiveUrl(final String editionId) {
        Long downloadId = Long.parseLong(editionId);
        String url = DownloadManager.INSTANCE.getLiveUrl(downloadId.longValue());
        bridge.callWithVarArgs("wrapperAction.storeLiveUrl", JSONObject.quote(url));
    }

    /**
     * JSONObject.quote turns the path into a JavaScript string literal for the generated call;
     * goSession does the same.
     */
    private void goCategory(final String goPath) {
        bridge.callWithArgs("AppApi.magicLinks.goCategory", JSONObject.quote(goPath));
    }

    private void goSession(final String goPath) {
        bridge.callWithArgs("AppApi.saml.goSession", JSONObject.quote(goPath));
    }

    /**
     * Loads the decoded path from the packaged asset content folder into the main page, then
     * closes the side view.
     */
    private void goUri(String goPath) {
        bridge.loadMainPage(getAssetUrl(goPath));
        bridge.hideSideWebView();
    }

    /**
     * Unlike routeUrl there is no PDF check here: any online edition URL opens in the viewer and
     * everything else replaces the main page.
     */
    private void goWeb(String goPath) {
        String url = UrlDecoder.decode(goPath);
        if(UrlUtils.isOnlineEditionUrl(url)){
            bridge.showEdition(url);
        } else{
            bridge.loadMainPage(url);
        }
        bridge.hideSideWebView();
    }

    private void latestEdition(String shortEditionUrl) {
        bridge.setLatestEdition(shortEditionUrl);
    }

    private void loadStringValues(final String stringValuesData) {
        try {
            LocalizedStrings.load(new JSONObject(UrlDecoder.decode(stringValuesData)));
        } catch (JSONException e) {
            Log.e("StringValues", "Failed to load the string values", e);
        }
    }

    /**
     * ACTION_SENDTO with the full mailto URL limits handlers to messaging apps; the chooser wraps
     * it with a localized title so the user picks the app.
     */
    private void openMailto(String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        String title = LocalizedStrings.get("native.sendToIntent.chooser.title");
        Intent chooser = Intent.createChooser(intent, title);
        bridge.tryStartActivity(chooser, R.string.mailto_intent_failure_message);
    }

    private boolean logUnimplementedScheme(String unknownScheme) {
        // Unknown commands are still reported as handled.
        Log.d("NotImplementedScheme", unknownScheme);
        return true;
    }

    private void openExternalUrl(String url) {
        bridge.callWithArgs("AppApi.utils.openExternalUrl", JSONObject.quote(url));
    }

    /**
     * The target arrives encoded in a single segment, so it must be decoded before Uri.parse.
     */
    private void openInBrowserIntent(String encodedUrl) {
        String decodedUrl = UrlDecoder.decode(encodedUrl);
        openBrowser(decodedUrl);
    }

    private void purchaseVerificationDone(String purchaseId) {
        bridge.disableKey(purchaseId);
    }

    /**
     * The new value applies to later navigation and page-finish callbacks on this client.
     */
    public void setSubfragmentType(SubfragmentType type) {
        this.subfragmentType = type;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Only the main fragment acts: it reports the finished URL, pushes the user credentials,
        // refreshes browser navigation in in-app browser mode, and last shows any error held by a
        // queueErrorMessage command.
        if(fragmentRole == FragmentRole.MAIN_FRAGMENT){
            bridge.onMainPageFinished(url);
            bridge.sendUserCredentials();
            if (subfragmentType == SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
                bridge.refreshBrowserNavigation();
            }
            bridge.showQueuedError();
        }

        super.onPageFinished(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Limit -1 keeps trailing empty segments, so the count is exact. Example: yudu:goWeb:abc
        // gives [yudu, goWeb, abc] (three, into the switch); yudu:ready gives [yudu, ready] (two,
        // an app command); yudu:goWeb: gives [yudu, goWeb, ""] with an empty argument.
        String[] splitUrl = url.split(":", -1);
        // These standard schemes are tested before the yudu check, so they are handled in any
        // fragment or mode.
        if(splitUrl[0].equals("mailto")){
            openMailto(url);
            return true;
        } else if(splitUrl[0].equals("tel")){
            dialPhone(url);
            return true;
        } else if (splitUrl[0].equals(view.getContext().getResources().getString(R.string.app_scheme))){
            bridge.openUri(Uri.parse(url));
            return true;
        }
        // For http and other schemes: dedicated external links first, then URLs UrlUtils keeps
        // in-app go through routeUrl; returning false lets the WebView load the page itself.
        if (!splitUrl[0].equals("yudu")) {
            if (ExternalLinks.isExternalLink(url)) {
                ExternalLinks.open(bridge, url);
                return true;
            } else if (UrlUtils.shouldOpenInApp(url)) {
                return routeUrl(url);
            }
            return false;
        }
        // Outside pages in the in-app browser give the app no commands.
        if (subfragmentType == SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT
                && (view.getUrl() == null || !UrlUtils.isInternalUri(Uri.parse(view.getUrl())))) {
            // Returning true consumes the URL without acting on it; a null current URL counts as
            // outside.
            return true;
        }

        // Each accepted yudu URL, known or unknown, first asks the page for its next queued
        // command; the main fragment uses callWithVarArgs, the side one callWithArgs, and other
        // roles send nothing.
        if(fragmentRole == FragmentRole.MAIN_FRAGMENT){
            bridge.callWithVarArgs("AppApi.comms.sendNextQueuedCommand");
        }else if(fragmentRole == FragmentRole.SIDE_FRAGMENT){
            bridge.callWithArgs("AppApi.comms.sendNextQueuedCommand");
        }

        // Three or more segments mean a command with arguments, dispatched on segment 1; a URL
        // containing persistEditions enters the switch whatever its count. Exactly two segments is
        // an argument-free app command, and anything else is left to the WebView.
        if(splitUrl.length >= 3 || url.contains("persistEditions")){
            switch(splitUrl[1]){
            // Cases read fixed positions with splitUrl[2] as the first argument; those using
            // copyOfRange from 2 hand their handler only the arguments.
            case "goSubmitCredentials":
                submitCredentials(splitUrl[2], splitUrl[3]);
                return true;
            case "loginBoxShow":
                loginBoxShow(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "samlLoginBoxMessage":
                samlLoginBoxMessage(splitUrl[2]);
                return true;
            case "goSamlSession":
                // Success carries one path and error carries a path and a message; any other shape
                // (other keyword or count) falls back to home with a retry SAML login and the
                // generic error text.
                if (splitUrl.length == 4 && splitUrl[2].equals("success")) {
                    goSession(splitUrl[3]);
                } else if (splitUrl.length == 5 && splitUrl[2].equals("error")) {
                    samlSessionError(splitUrl[3], splitUrl[4]);
                } else {
                    bridge.callWithArgs("AppApi.magicLinks.goHome");
                    bridge.showSamlLogin(LocalizedStrings.get("samlLogin.retry"), "true");
                    bridge.setSamlStatus(LocalizedStrings.get("login.auth.genericError"));
                    bridge.hideSideWebView();
                }
                return true;
            case "loginBoxMessage":
                showLoginBoxMessage(splitUrl[2], splitUrl[3]);
                return true;
            case "getGaSetting":
                setGASetting();
                return true;
            case "alertUpdateAvailable":
                showUpdateAvailableModal(splitUrl[2]);
                return true;
            case "openExternalUrl":
                String externalUrl = TextUtils.join(":", Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                openExternalUrl(externalUrl);
                return true;
            case "gimmeKey":
                sendKeyForId(splitUrl[2]);
                return true;
            case "categories":
                loadCategories(splitUrl[2]);
                return true;
            case "configValues":
                // The wrapper is marked loaded first, and the two flag checks come after loading
                // so they see the values just received.
                bridge.setWrapperLoaded(true);
                loadConfigValues(splitUrl[2]);
                if (FeatureFlags.isEnabled("enableDeviceReauthentication")) {
                    bridge.reauthenticateIfDue();
                }
                if (FeatureFlags.isEnabled("useCustomTabs")) {
                    bridge.loadCustomTabs();
                }
                return true;
            case "clickDownloadingEdition":
                showDownloadingModal(splitUrl[2]);
                return true;
            case "downloadCancel":
                downloadCancel(splitUrl[2]);
                return true;
            case "downloadDelete":
                downloadDelete(splitUrl[2]);
                return true;
            case "downloadRequest":
                downloadRequest(splitUrl[2]);
                return true;
            case "editionDownloadRequest":
                editionDownloadRequest(splitUrl[2]);
                return true;
            case "requestFixedLayoutViewOpenLive":
                requestFixedLayoutViewOpenLive(splitUrl[2]);
                return true;
            case "editionList":
                // The five-segment form carries a category in segment 4; segment 3 is not read.
                if(splitUrl.length==5){
                    showEditionListWithCategory(splitUrl[2], splitUrl[4]);
                }else{
                    showEditionList(splitUrl[2]);
                }

                return true;
            case "editionRequest":
                String[] data = Arrays.copyOfRange(splitUrl, 2, splitUrl.length);
                requestEdition(data);
                return true;
            case "exitArticleView":
                // Both article-view transitions pass the whole command URL on; exiting also brings
                // the main fragment forward.
                bridge.forwardToSidePage(url);
                return true;
            case "exitedArticleView":
                bridge.forwardToEdition(url);
                bridge.showMainFragment();
                return true;
            case "gaMessage":
                // The payload is read from segment 4; segments 2 and 3 are skipped.
                gaMessage(splitUrl[4]);
                return true;
            case "goCategory":
                goCategory(splitUrl[2]);
                return true;
            case "goEdition":
                goEdition(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "goLatestEdition":
                // Segment 2 is decoded as the email by openEdition and segment 3 is parsed as the
                // numeric id.
                openEdition(splitUrl[2], splitUrl[3]);
                return true;
            case "goURI":
                goUri(splitUrl[2]);
                return true;
            case "goWeb":
                goWeb(splitUrl[2]);
                return true;
            case "postWeb":
                postWeb(splitUrl[2], splitUrl[3], splitUrl[4]);
                return true;
            case "latestEdition":
                latestEdition(splitUrl[2]);
                return true;
            case "goForgotPassword":
                goForgotPassword(splitUrl[2]);
                return true;
            case "modal":
                showModal(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "openEditionModal":
                openEditionModal(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "openDownloadedEdition":
                // passthrough
            case "openDownloadedEditionWithQueryString":
                // Both command names share this call, which receives the full split array and
                // reads from index 2.
                openDownloadedEdition(splitUrl);
                return true;
            case "openArticleView":
                bridge.forwardToSidePage(url);
                return true;
            case "openArticleViewForLiveEdition":
                String editionId = splitUrl[2];
                // Categories are optional and default to empty; both values are encoded for use as
                // JS arguments.
                String categories = (splitUrl.length > 3) ? splitUrl[3] : "";
                String[] params = { CategoryEncoder.encode(editionId), CategoryEncoder.encode(categories) };
                bridge.callWithArgs("AppApi.articleView.openForLiveEdition", params);
                return true;
            case "openInAppBrowser":
                // Same rejoin as openExternalUrl, then decoded as a whole.
                String browserUrl = UrlDecoder.decode(TextUtils.join(":", Arrays.copyOfRange(splitUrl, 2, splitUrl.length)));
                bridge.openInAppBrowser(browserUrl);
                return true;
            case "openInArticleFragment":
                bridge.openInArticleFragment(UrlDecoder.decode(splitUrl[2]));
                return true;
            case "openInBrowser":
                openInBrowserIntent(splitUrl[2]);
                return true;
            case "persistEditions":
                persistEditions(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "purchaseVerificationDone":
                purchaseVerificationDone(splitUrl[2]);
                return true;
            case "purchaseViewOpened":
                purchaseViewOpened(splitUrl[2], splitUrl[3]);
                return true;
            case "queueErrorMessage":
                // onPageFinished calls showQueuedError after each main page load.
                bridge.queueErrorMessage(splitUrl[2]);
                return true;
            case "readerCredentialsResponse":
                superLogin(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "reloadMain":
                reloadMain(splitUrl[2]);
                return true;
            case "restrictedEditionRequest":
                restrictedEditionRequest(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "restrictedWithFreePagesEditionRequest":
                requestRestrictedWithFreePagesEdition(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "saveThumbnail":
                saveThumbnail(Arrays.copyOfRange(splitUrl, 2, splitUrl.length));
                return true;
            case "selectCategory":
                selectCategory(splitUrl[2]);
                return true;
            case "sendSessionData":
                sendSessionData(splitUrl[2]);
                return true;
            case "setAppLockedState":
                setAppLockedState(splitUrl[2]);
                return true;
            case "setBillingData":
                setBillingData(splitUrl[2], splitUrl[3]);
                return true;
            case "sidebar":
                // Accepted and consumed with no action.
                return true;
            case "startOpeningDownloadedEdition":
                // passthrough
            case "startOpeningDownloadedEditionWithQueryString":
                // The query-string variant supplies an extra segment 3, which the handler detects
                // by length.
                openDownloadedEditionInPreferredView(splitUrl);
                return true;
            case "tryPurchaseEdition":
                tryPurchaseEdition(splitUrl[2]);
                return true;
            case "getLiveUrl":
                getLiveUrl(splitUrl[2]);
                return true;
            case "localisableStrings":
                loadStringValues(splitUrl[2]);
                return true;
            case "updateDownloadsAccesses":
                updateDownloadsAccesses(splitUrl[2]);
                return true;
            case "updateDownloadedEdition":
                updateDownloadedEdition(splitUrl[2]);
                return true;
            case "multipart":
                // Everything after the command name is the multipart header and data; the rebuilt
                // command is re-dispatched through this same method.
                handleMultipart(Arrays.copyOfRange(splitUrl, 2, splitUrl.length), view);
                return true;

            case "editionListRetrieved":
                bridge.callWithVarArgs("AppApi.editionListRetrieved", splitUrl[2]);
                return true;

            case "samlLoginBoxShow":
                bridge.showSamlLogin(splitUrl[2], splitUrl[3]);
                bridge.hideSideWebView();
                return true;

            default:
                return logUnimplementedScheme(splitUrl[1]);
            }
        }else if(splitUrl.length == 2){
            // Handle app commands
            return handleAppCommand(view.getContext().getApplicationContext(), splitUrl[1]);
        }else{
            // A lone yudu with no colon gives one segment and is passed back to the WebView.
            return false;
        }
    }

    /**
     * The list is sent before the categories, so the page receives the list first.
     */
    private void showEditionListWithCategory(String editionListRequest, String category) {
        showEditionList(editionListRequest);
        loadCategories(category);
    }

    /**
     * Reports the device check to the page as the string form of its result.
     */
    private void setGASetting() {
        bridge.callWithVarArgs("wrapperAction.setGASetting", DeviceChecks.isDeviceCompromised().toString());
    }

    private void purchaseViewOpened(String id, String data) {
        long downloadId = Long.parseLong(id);
        String title = UrlDecoder.decode(data);
        bridge.showPurchaseView(downloadId, title);
    }

    /**
     * data[0] is the id and data[1] boolean text; Boolean.parseBoolean is true only for a
     * case-insensitive true, so any other text takes the non-fixed-layout branch.
     */
    private void requestRestrictedWithFreePagesEdition(String data[]) {
        String id = data[0];
        boolean isFixedLayout = Boolean.parseBoolean(data[1]);
        if (isFixedLayout) {
            bridge.callWithArgs("AppApi.editions.tryOpenRestrictedWithFreePagesDownload", id, "\"\"");
        } else {
            bridge.callWithArgs("AppApi.editions.requestRestrictedWithFreePagesEdition", id);
        }
    }

    /**
     * Passes every argument through; an IllegalArgumentException from the observer is dropped
     * while other exceptions still propagate.
     */
    private void saveThumbnail(String... data) {
        try {
            DownloadObserver.INSTANCE.saveThumbnail(data);
        } catch (IllegalArgumentException e) {
            // Ignored
        }
    }

    /**
     * Blank covers null (an unfilled slot), empty and whitespace-only parts, so a blank data
     * segment keeps the command pending.
     */
    private boolean allPartsPresent(String[] parts) {

        for (String part : parts) {
            if (StringUtils.isBlank(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-numeric id is logged and nothing is sent. The page index defaults to -1 when absent or
     * not all digits, so [42, abc] sends 42 and -1. The title comes from the download store and
     * the access string from the access for the email in the stored session; both are encoded for
     * the JS call.
     */
    private void goEdition(String data[]) {
        String path = data[0];

        long editionId;
        try {
            editionId = Long.parseLong(path);
        } catch (NumberFormatException e) {
            Log.e("goEdition", "Could not parse editionId", e);
            return;
        }
        String pageIndex = data.length >= 2 && TextUtils.isDigitsOnly(data[1]) ? data[1] : "-1";

        DownloadManager downloadManager = DownloadManager.INSTANCE;
        String title = downloadManager.getEditionTitle(editionId);
        SessionStore userStore = Reader.getUserStore();

        String email = userStore.getEmail(userStore.getSessionData());
        Access access = AccessManager.INSTANCE.getAccess(email, editionId);

        final String webaccess = access.getAccessibilityString();
        bridge.callWithArgs("AppApi.magicLinks.goEdition", path, pageIndex, CategoryEncoder.encode(title), CategoryEncoder.encode(webaccess));
    }

    /**
     * Both values are quoted as JS string literals and passed together as one array.
     */
    private void samlSessionError(String editionPath, String err) {
        bridge.callWithArgs("AppApi.saml.goSessionError", new String[] { JSONObject.quote(editionPath), JSONObject.quote(err) });
    }

    /**
     * Each segment is decoded separately before the modal gets them, then the side view is hidden;
     * loginBoxShow and showModal follow the same steps.
     */
    private void openEditionModal(String[] cats) {
        bridge.showOpenEditionModal(UrlDecoder.decodeAll(cats));
        bridge.hideSideWebView();
    }

    private void submitCredentials(String logSuccess, String logError) {
        bridge.submitCredentials(logSuccess, logError);
    }

    /**
     * Quotes each argument in place so it reaches the JS function as a string literal; the array
     * is the copy made by copyOfRange, so the split array stays unchanged.
     */
    private void superLogin(String data[]) {
        for (int i=0; i<data.length; i++) {
            data[i] = JSONObject.quote(data[i]);
        }
        bridge.callWithVarArgs("wrapperAction.superLogin", data);
    }

    /**
     * Positions are fixed and both flags are passed as raw text.
     */
    private void restrictedEditionRequest(String data[]) {
        String retryableParam = data[0];
        String canOpenParam = data[1];
        bridge.callWithArgs("AppApi.editions.displayCannotOpenEditionUI", retryableParam, canOpenParam);
    }

    /**
     * The title at data[2] is optional; when present it is encoded and sent as a third argument.
     */
    private void requestEdition(String data[]) {
        String editionId = data[0];
        String download = data[1];
        if (data.length >= 3) {
            String title = data[2];
            bridge.callWithArgs("AppApi.editions.requestEdition", editionId, download, CategoryEncoder.encode(title));
        } else {
            bridge.callWithArgs("AppApi.editions.requestEdition", editionId, download);
        }
    }

    private void loginBoxShow(String pattern[]) {
        String[] msg = UrlDecoder.decodeAll(pattern);
        bridge.showLoginBox(msg);
        bridge.hideSideWebView();
    }

    /**
     * Positions: canDismiss, editionId, needsKey, encoded message. The flag and label are set in
     * every case before the message length picks what else happens; a message such as OK (two
     * characters) takes the short branch.
     */
    private void persistEditions(String pattern[]) {
        boolean canDismiss = Boolean.parseBoolean(pattern[0]);
        String editionId = pattern[1];
        boolean needsKey = Boolean.parseBoolean(pattern[2]);
        String message = UrlDecoder.decode(pattern[3]);
        bridge.setFlagWithLabel(editionId, needsKey, message);

        // Only a message of three or more characters refreshes the downloads.
        if (message.length() < 3) {
            // With a short message, accesses are reset with an empty string only when dismissal is
            // allowed; otherwise nothing more happens.
            if(canDismiss){
                DownloadManager.INSTANCE.updateAccesses("");
            }

        } else {
            // Accesses are updated for this edition and downloads refreshed before any intent held
            // by the bridge is handled.
            DownloadManager downloadManager = DownloadManager.INSTANCE;
            downloadManager.updateAccesses(editionId);
            downloadManager.refresh();
            if (bridge.hasPendingIntent()) {
                bridge.handlePendingIntent();
            }
        }
    }

    /**
     * Reads the full split array: index 2 id, 3 cache flag (BooleanUtils, so yes, on, y and t also
     * count as true), 4 email, 5 view type, 6 optional encoded state path. When the access has an
     * edition id of zero or less, the page gets the cannot-open call with the id and "true" and
     * nothing opens.
     */
    private void openDownloadedEdition(String data[]) {
        String idStr = data[2];

        long itemId = Long.parseLong(idStr);
        boolean useCache = BooleanUtils.toBoolean(data[3]);
        String email = data[4];
        AccessManager accessManager = AccessManager.INSTANCE;
        com.zalvitro.androidreader.downloads.Access access = accessManager.getAccess(email, itemId);
        if (access.getEditionId() <= 0L) {
            bridge.callWithArgs("AppApi.editions.displayCannotOpenEditionUI", idStr, "true");
            return;
        }

        final String type = data[5];

        String comicStatePath = (data.length > 6) ? data[6] : null;
        if (comicStatePath != null) {
            comicStatePath = UrlDecoder.decode(comicStatePath);
        }

        // Only the two named view types open anything; any other type does nothing.
        switch (type) {
        case "fixed_layout_view":
            // The access's needsKey goes as the second argument and the cache flag as the third.
            openFixedLayoutDownload(itemId, access.getNeedsKey(), useCache, comicStatePath);
            break;
        case "article_view":
            openArticleDownload(itemId, access.getNeedsKey(), comicStatePath);
            break;
        }
    }

    private void setBillingData(String status, String message) {
        // Boolean.parseBoolean accepts only a case-insensitive true; the message is passed
        // undecoded.
        boolean statusFlag = Boolean.parseBoolean(status);
        bridge.setStatusWithMessage(statusFlag, message);
    }

    private void openDownloadedEditionInPreferredView(String[] parts) {
        String id = parts[2];

        // An extra segment marks the query-string form: the decoded state path is quoted and the
        // WithQueryString JS function is called instead.
        if (parts.length > 3) {
            String comicStatePath = UrlDecoder.decode(parts[3]);
            bridge.callWithArgs("AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString", id, JSONObject.quote(comicStatePath));
        } else {
            bridge.callWithArgs("AppApi.editions.openDownloadedEditionInPreferredView", id);
        }
    }

    private void setAppLockedState(String lockedState) {
        // Case-insensitive: True or TRUE locks, any other text unlocks.
        boolean isLocked = lockedState.equalsIgnoreCase("true");
        bridge.setAppLocked(isLocked);
    }

    private void postWeb(String url, String postData, String setCookie) {
        url = UrlDecoder.decode(url);
        postData = UrlDecoder.decode(postData);

        // Unlike the locked state and login error flags, this check is case-sensitive, so only
        // lowercase true saves cookies.
        boolean shouldSaveCookies = setCookie.equals("true");

        bridge.postWeb(url, postData, shouldSaveCookies);
        bridge.hideSideWebView();
    }

    private void showLoginBoxMessage(String message, String isError) {
        boolean error = isError.equalsIgnoreCase("true");

        bridge.showLoginBoxMessage(UrlDecoder.decode(message), error);
    }

    private void showModal(String[] parts) {
        bridge.showModal(UrlDecoder.decodeAll(parts));
        bridge.hideSideWebView();
    }

    /**
     * Returns whether the manager opened the view; only on success is the page told the download
     * is open, and openArticleDownload works the same way.
     */
    private boolean openFixedLayoutDownload(final long downloadId, final boolean originalNeedsKey, final boolean needsKey, final String comicStatePath) {
        boolean success = DownloadManager.INSTANCE.openFixedLayoutView(downloadId, originalNeedsKey, needsKey, comicStatePath);
        
        if (success) {
            bridge.callWithArgs("AppApi.viewState.fixedLayoutViewDownloadOpened", Long.toString(downloadId));
        }
        return success;
    }

    private boolean openArticleDownload(final Long downloadId, final boolean needsKey, final String comicStatePath) {
        boolean success = DownloadManager.INSTANCE.openArticleView(downloadId, needsKey, comicStatePath);
        
        if (success) {
            bridge.callWithArgs("AppApi.viewState.articleViewDownloadOpened", Long.toString(downloadId));
        }
        return success;
    }

    /**
     * The first argument is decoded as the email for the access lookup; the parsed id, access
     * string and stored title go to the bridge.
     */
    private void openEdition(String sessionData, String idString) {
        Long id = Long.parseLong(idString);
        String email = UrlDecoder.decode(sessionData);
        AccessManager accessManager = AccessManager.INSTANCE;
        Access access = accessManager.getAccess(email, id);
        String webaccess = access.getAccessibilityString();

        DownloadManager downloadManager = DownloadManager.INSTANCE;
        String title = downloadManager.getEditionTitle(id);
        bridge.goLatestEdition(id, webaccess, title);
    }

    /**
     * Header layout: key, part index, part count, data. The first part for a key creates an array
     * of that count and stores its data; each later part fills its slot and, once no slot is
     * blank, the parts are joined in index order, decoded and dispatched as a new URL. Example:
     * count 3 arriving as index 0, 2, 1 completes on the third part. A repeated index overwrites
     * its slot.
     */
    private void handleMultipart(String[] parts, WebView view) {
        String originalUrl = parts[0];
        int index = Integer.parseInt(parts[1]);
        int count = Integer.parseInt(parts[2]);
        String data = parts[3];

        String result = null;
        if (pendingParts.containsKey(originalUrl)) {
            String[] pending = pendingParts.get(originalUrl);
            pending[index] = data;
            if (allPartsPresent(pending)) {
                // The entry is removed before re-dispatch, so the same key can begin a new
                // sequence.
                pendingParts.remove(originalUrl);
                result = TextUtils.join("", pending);
                shouldOverrideUrlLoading(view, UrlDecoder.decode(result));
            }
        } else {
            String[] newPending = new String[count];
            newPending[index] = data;
            pendingParts.put(originalUrl, newPending);
        }
    }

    /**
     * Handles argument-free commands from yudu:<command>. Every case returns true and unknown
     * names are logged and consumed as well, so a two-segment yudu URL never reaches the WebView.
     */
    private boolean handleAppCommand(Context context, String command) {
        switch(command){
            case "loggedIn":
            case "loggedOut":
                // POST_NOTIFICATIONS is a runtime permission from API 33; below that the
                // subscription is always updated, and from 33 on only when granted.
                if (Build.VERSION.SDK_INT < 33 || bridge.hasPermission("android.permission.POST_NOTIFICATIONS")) {
                    PushNotifications.updateSubscription(context);
                }
                return true;
            case "ready":
                // do nothing
                return true;
            case "updateDownloadsAccesses":
                updateDownloadsAccesses("");
                return true;
            case "removeSessionData":
                SessionStore userStore = Reader.getUserStore();
                userStore.clear();
                return true;
            case "showSideWebView":
                bridge.showSideWebView();
                return true;
            case "hideSideWebView":
                bridge.hideSideWebView();
                return true;
            case "loadCategoryList":
                bridge.loadCategoryList();
                return true;
            case "readerNeedsCredentials":
                bridge.callWithArgs("AppApi.session.readerCredentialsRequest");
                return true;
            case "loginBoxClose":
                bridge.closeLoginBox();
                return true;
            case "editionsGiveList":
                bridge.callWithArgs("AppApi.editions.giveList");
                return true;
            case "goToMyDownloads":
                bridge.callWithArgs("AppApi.magicLinks.goToMyDownloads");
                return true;
            case "goToMyOwned":
                bridge.callWithArgs("AppApi.magicLinks.goToMyOwned");
                return true;
            case "fetchSessionData":
                fetchSessionData();
                return true;
            case "goToMyEditions":
                bridge.callWithArgs("AppApi.magicLinks.goToMyEditions");
                return true;
            case "goLogin":
                bridge.callWithArgs("AppApi.magicLinks.goLogin");
                return true;
            case "goLogout":
                bridge.callWithArgs("AppApi.magicLinks.goLogout");
                return true;
            case "goHome":
                bridge.callWithArgs("AppApi.magicLinks.goHome");
                return true;
            case "goHelp":
                bridge.callWithArgs("AppApi.magicLinks.goHelp");
                return true;
            case "goSettings":
                goSettings();
                return true;
            case "superLogin":
                bridge.callWithArgs("AppApi.session.tryShowLoginUI", "true");
                return true;
            case "confirmEditionListRetrieved":
                bridge.callWithArgs("AppApi.editions.confirmListRetrieved");
                return true;
            case "downloadRefresh":
                DownloadManager.INSTANCE.refresh();
                return true;
            case "handleForcedSecurity":
                bridge.handleForcedSecurity();
                return true;
            case "classifyDevice":
                // Sends the stored classification encoded, with the same role-based call style as
                // the command queue request.
                final String classification = Reader.getSettings().getDeviceClassification();
                if(fragmentRole == FragmentRole.MAIN_FRAGMENT){
                    bridge.callWithVarArgs("AppApi.device.nativeClassification", CategoryEncoder.encode(classification));
                }else if(fragmentRole == FragmentRole.SIDE_FRAGMENT){
                    bridge.callWithArgs("AppApi.device.nativeClassification", CategoryEncoder.encode(classification));
                }
                return true;
            case "samlLoginBoxClose":
                bridge.closeSamlLogin();
                return true;
            case "startNoConnectionMode":
                bridge.callWithVarArgs("AppApi.startNoConnectionMode");
                return true;
        }

        return logUnimplementedScheme(command);
    }

    /**
     * Missing session data becomes an empty string; otherwise it is URI-encoded and then quoted as
     * a JS literal. Main and side fragments use their own call style, and other roles send
     * nothing.
     */
    private void fetchSessionData() {
        SessionStore userStore = Reader.getUserStore();
        final String rawSessionData = userStore.getSessionData();
        final String encodedSessionData = JSONObject.quote(rawSessionData == null ? "" : UriEncoder.encode(rawSessionData));
        if(fragmentRole == FragmentRole.MAIN_FRAGMENT){
            bridge.callWithVarArgs("AppApi.user.giveSessionData", encodedSessionData);
        }else if(fragmentRole == FragmentRole.SIDE_FRAGMENT){
            bridge.callWithArgs("AppApi.user.giveSessionData", encodedSessionData);
        }
    }

    private String getAssetUrl(final String goPath) {
        return "file:///android_asset/content/" + UrlDecoder.decode(goPath);
    }
}
