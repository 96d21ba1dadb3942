/*
 * Hosts the reader screen: a drawer holding a side web view, plus a container where the main,
 * article, in-app browser and settings fragments are added once and then hidden or shown. It
 * implements the bridge that the web pages call into. It answers them by running JavaScript in the
 * side web view (callWithArgs) or in the main one (callWithVarArgs). Navigation state lives in
 * currentFragment, pendingFragment, currentUrl, editionOpen and navHistory, and the back button
 * reads it in a fixed order. Incoming links pass through handleIntent and openUri, or wait in
 * pendingIntent until handlePendingIntent runs; purchase, device re-authentication and dialog
 * flows hang off the same bridge.
 */
package com.zalvitro.androidreader;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.billing.BillingBroadcastReceiver;
import com.zalvitro.androidreader.billing.BillingClient;
import com.zalvitro.androidreader.billing.EditionIdFormatter;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseRecord;
import com.zalvitro.androidreader.billing.PurchaseStateTracker;
import com.zalvitro.androidreader.billing.PurchaseVerificationResult;
import com.zalvitro.androidreader.billing.listeners.BillingSetupCallback;
import com.zalvitro.androidreader.billing.callbacks.PurchaseCallback;
import com.zalvitro.androidreader.billing.callbacks.PurchaseFlowCallback;
import com.zalvitro.androidreader.device.DeviceChecks;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.downloads.DownloadObserver;
import com.zalvitro.androidreader.firebase.PushNotifications;
import com.zalvitro.androidreader.helpers.AppLog;
import com.zalvitro.androidreader.helpers.CategoryEncoder;
import com.zalvitro.androidreader.helpers.DownloadsViewMode;
import com.zalvitro.androidreader.helpers.ExternalLinks;
import com.zalvitro.androidreader.helpers.FeatureFlags;
import com.zalvitro.androidreader.helpers.LocalizedStrings;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.UrlDecoder;
import com.zalvitro.androidreader.helpers.UriEncoder;
import com.zalvitro.androidreader.helpers.UrlUtils;
import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.SideFragment;
import com.zalvitro.androidreader.fragments.InAppBrowserFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.settings.AccessPolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import air.com.yudu.ReaderAIR2966641.R;

/**
 * Dialog builders are prepared on the calling thread, but every dialog is created and shown inside
 * runOnUiThread.
 */
public class BaseActivity extends AppCompatActivity implements NativeBridge, PurchaseCallback {
  // Query parameters stripped from the remembered current URL.
  public static final Set<String> reservedKeys = new HashSet<String>(Arrays.asList("purchaseViewEditionId", "state", "accessibility"));

  protected DrawerLayout drawerLayout;
  protected com.zalvitro.androidreader.fragments.MainFragment mainFragment;
  protected com.zalvitro.androidreader.fragments.ArticleFragment articleFragment;
  protected InAppBrowserFragment inAppBrowserFragment;
  private SideFragment sideFragment;
  private SettingsFragment settingsFragment;

  /**
   * Built lazily by getFragmentTags; maps each class that addFragment adds to the tag it is
   * registered under.
   */
  private Map<Class<? extends Fragment>, String> fragmentTags;
  /**
   * Compiled in onCreate from the app scheme resource and read by openUri; both fields are static,
   * so the patterns from the most recent onCreate are the ones used.
   */
  private static Pattern pageLinkPattern;
  private static Pattern editionLinkPattern;

  /**
   * Encoded latest-edition payload stored by setLatestEdition; notifyLatestEdition forwards it to
   * the main page and loadLatestEdition parses it.
   */
  private String latestEditionData;
  /**
   * Set when back closes an edition; once the main page finishes loading this URL, the
   * latest-edition data is sent again and the field is cleared.
   */
  private String resumeUrl;
  private ToolbarController toolbarController;
  private BillingClient billingHelper;
  private BillingBroadcastReceiver billingReceiver;
  /**
   * Created by the first successful setStatusWithMessage; while it exists, sendEditionList resumes
   * it instead of sending the list.
   */
  private PurchaseRecord purchaseFlow;
  public PurchaseStateTracker billingStore;
  private StorageHelper categoryStore;
  /**
   * Time in milliseconds of the last successful re-authentication; the starting value of 0 makes
   * the first due check pass.
   */
  private long lastUnlockTime = 0;
  /**
   * Prevents a second prompt while one started by reauthenticateIfDue has not yet reached
   * onReauthenticated.
   */
  private boolean reauthInProgress = false;
  /**
   * True while the forced-security page is shown, so enforceDeviceSecurity unlocks only after that
   * page has appeared.
   */
  private boolean securityPromptShown = false;
  /**
   * Mirrors the drawer lock set by setAppLocked; while it is true, back skips history navigation.
   */
  private boolean drawerLocked = false;
  /**
   * Set through the bridge; decides whether links go to the running wrapper page or are passed as
   * query parameters to a fresh load of it.
   */
  private boolean wrapperLoaded = false;

  /**
   * The fragment last shown by showFragment; removeFragment sets it to null when it removes that
   * fragment.
   */
  protected Fragment currentFragment = null;
  /**
   * Fragment to return to when the in-app browser closes; null means the main fragment.
   */
  protected Fragment pendingFragment = null;


  /**
   * Intent with extras, waiting until handlePendingIntent is called.
   */
  private Intent pendingIntent = null;
  /**
   * Last main-page URL without the reservedKeys parameters; back-from-edition reloads it, and
   * onResume checks it against custom tabs.
   */
  private String currentUrl = "";
  /**
   * Stack of page keys (configured page values or custom tab srcs), kept with no two equal entries
   * next to each other.
   */
  private ArrayList<String> navHistory = new ArrayList<String>();
  /**
   * Srcs of custom tabs whose isExternal is false; only these enter history and trigger
   * goCustomTab.
   */
  private ArrayList<String> customTabSrcs = new ArrayList<String>();
  /**
   * Srcs of all custom tabs, external ones included; onResume uses them to refresh a page the user
   * returns to.
   */
  private ArrayList<String> allCustomTabSrcs = new ArrayList<>();
  /**
   * True while an edition is loaded in the main fragment; forwardToEdition and back handling
   * depend on it.
   */
  protected Boolean editionOpen = false;
  /**
   * True when a latest-edition link arrived before any latest-edition data did.
   */
  private Boolean latestPending = false;
  private String queuedErrorMessage = null;

  /**
   * Null until billing is set up and false after a failed status; onDestroy sets it back to null.
   */
  public Boolean billingReady = null;
  AlertDialog loginDialog;
  AlertDialog samlDialog;
  AlertDialog modalDialog;

  /**
   * Largest chunk, in characters, that sendEditionList passes to the page in one call.
   */
  private static final int MAX_STRING_SIZE = 900000;

  /**
   * Reads the content cache at construction, before onCreate, so saveCategoryList and
   * loadCategoryList share one store.
   */
  public BaseActivity() {
    super();
    this.categoryStore = Reader.getContentCache();
  }

  public DrawerLayout getDrawerLayout() {
    return drawerLayout;
  }

  /**
   * SideFragment is not in the map because it comes from the layout; any class missing here gets a
   * null tag in addFragment.
   */
  public Map<Class<? extends Fragment>, String> getFragmentTags() {

    if (fragmentTags == null) {
      fragmentTags = new HashMap<>(3);
      fragmentTags.put(com.zalvitro.androidreader.fragments.MainFragment.class, "mainFragment");
      fragmentTags.put(ArticleFragment.class, "articleFragment");
      fragmentTags.put(InAppBrowserFragment.class, "inAppBrowserFragment");
      fragmentTags.put(SettingsFragment.class, "settingsFragment");
    }
    return fragmentTags;
  }

  public boolean isWrapperLoaded() {
    return wrapperLoaded;
  }

  /**
   * Closes the in-app browser. It returns to the fragment saved by openInAppBrowser, or to the
   * main fragment, and re-applies the toolbar state. It then removes the browser fragment, so the
   * next open creates a new one.
   */
  protected void showCurrentFragment() {
    if (pendingFragment == null) {
      showMainFragment();
    } else {
      showFragment(pendingFragment);
    }

    if (editionOpen) {
      toolbarController.hideToolbar();
    }
    toolbarController.restoreToolbar();
    removeInAppBrowserFragment();
  }

  /**
   * Passes the stored latest-edition data to the main page's setLatestEdition, encoded with
   * CategoryEncoder.
   */
  public void notifyLatestEdition() {
    callWithVarArgs("setLatestEdition", CategoryEncoder.encode(latestEditionData));
  }

  /**
   * Creates the article fragment on first use; the toolbar stays hidden while an article is shown.
   */
  public void showArticle() {
    if (articleFragment == null) {
      createArticleFragment();
    }
    showFragment(articleFragment);
    toolbarController.hideToolbar();
  }

  public void showInAppBrowser() {
    if (inAppBrowserFragment == null) {
      createInAppBrowserFragment();
    }
    showFragment(inAppBrowserFragment);
  }

  public void showMainContainer() {
    findViewById(R.id.main_container).setVisibility(View.VISIBLE);
  }

  /**
   * The drawer is closed before the container goes INVISIBLE (which keeps its layout), so the side
   * page is not left open while re-authentication is pending.
   */
  public void hideMainContainer() {
    hideSideWebView();
    findViewById(R.id.main_container).setVisibility(View.INVISIBLE);
  }

  @Override
  public void sendUserCredentials() {
    if (!FeatureFlags.isEnabled("sendUserCredentialsToInAppPages")) {
      return;
    }
    SessionStore store = Reader.getUserStore();
    String session = store.getSessionData();

    if (StringUtils.isNotBlank(session)) {
      String email = store.getEmail(session);
      String password = store.getPassword(session);
      callWithVarArgs("onUserCredentialsAvailable", quoteJs(email), quoteJs(password));
    }

  }

  @Override
  public void loadMainPage(String url) {
    if (mainFragment != null) mainFragment.loadPage("about:blank");

    showMainFragment();
    // currentUrl is built by removeQueryParams with reservedKeys, while recordHistory and loadPage
    // receive the unmodified url.
    currentUrl = UrlUtils.removeQueryParams(url, reservedKeys);

    recordHistory(url);
    editionOpen = false;
    mainFragment.loadPage(url);
    // For a downloads-only edition list, the category toolbar is shown when categories are on and
    // the combined view is off. Otherwise the combined downloads view is shown when it is on and
    // this is not a preview; otherwise a plain titled page. Any other edition list gets the
    // editions category page.
    if (url.contains("editionList")) {
      if (url.contains("downloadsOnly")) {
        if (FeatureFlags.isEnabled("enableCategoriesInDownloadsView") && !FeatureFlags.isEnabled("enableCombinedDownloadsView")) {
          toolbarController.showCategoryPage("downloads-page");
        } else {
          if (FeatureFlags.isEnabled("enableCombinedDownloadsView") && !FeatureFlags.isEnabled("isPreview")) {
            toolbarController.showCombinedDownloads(url);
          } else {
            toolbarController.resetForPage();
            toolbarController.setTitleFromKey("downloads-page");
          }
        }
      } else {
        toolbarController.showCategoryPage("editions-page");
      }
    } else {
      // Other pages take their title key from the first configured page value the URL contains,
      // checked in the order help, home, login, start.
      toolbarController.resetForPage();
      if (url.contains(FeatureFlags.getConfigValue("help-page"))) {
        toolbarController.setTitleFromKey("help-page");
      } else if (url.contains(FeatureFlags.getConfigValue("home-page"))) {
        toolbarController.setTitleFromKey("home-page");
      } else if (url.contains(FeatureFlags.getConfigValue("login-page"))) {
        toolbarController.setTitleFromKey("login-page");
      } else if (url.contains(FeatureFlags.getConfigValue("start-page"))) {
        toolbarController.setTitleFromKey("start-page");
      } else {
        toolbarController.setDefaultTitle();
      }
    }

    // Every main-page load removes the article and browser fragments.
    clearFragments();
  }

  @Override
  public void showEdition(String url) {
    showMainFragment();
    editionOpen = true;
    toolbarController.hideToolbar();
    mainFragment.loadPage(url);
  }

  @Override
  public void saveCategoryList(String data) {
    try {
      String cacheKey = Reader.getAnalytics().encrypt(data);
      categoryStore.saveJson(cacheKey, "categoryList");
    } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
      showErrorDialogResources(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
    }
  }

  @Override
  public void sendEditionList(String data) {
    if (purchaseFlow != null) {
      purchaseFlow.resume();
      return;
    }

    // The edition list is URI-encoded once; the latest-edition slot carries an empty object
    // encoded twice.
    String emptyObject = UriEncoder.encode("{}");
    String encodedData = UriEncoder.encode(data);
    String doubleEncodedEmptyObject = UriEncoder.encode(emptyObject);

    List<String> splitEditions = splitForTransport(encodedData);
    List<String> splitLatestEdition = splitForTransport(doubleEncodedEmptyObject);

    long time = new Date().getTime();
    // Every call carries the same timestamp plus the chunk index and count, which identify the
    // pieces of one transfer. Example: a 2,000,000-character list with no cut at an escape splits
    // into 900,000, 900,000 and 200,000 characters, and the latest slot has 1 chunk. So len is 3,
    // and calls 1 and 2 send an empty latest slot.
    for (int i = 0, len = (Math.max(splitEditions.size(), splitLatestEdition.size())); i < len; i++) {
      // The first few batches will always have both editionList and latestEdition params, they will
      // have empty strings for either the first one or second one once one has run out
      String chunkEditionList = String.format("\"%s\"", i < splitEditions.size() ? splitEditions.get(i) : "");
      String chunkLatestEdition = String.format("\"%s\"", i < splitLatestEdition.size() ? splitLatestEdition.get(i) : "");
      callWithVarArgs("AppApi.editionList", chunkEditionList, chunkLatestEdition, String.valueOf(time), String.valueOf(i), String.valueOf(len));
    }
  }

  /**
   * Turns a value into a JSON string literal for use as a JavaScript argument; because of
   * String.valueOf, null becomes the quoted text null.
   */
  private static String quoteJs(String value) {
    return JSONObject.quote(String.valueOf(value));
  }

  /**
   * Cuts the string into pieces of at most MAX_STRING_SIZE characters. If a '%' falls in the last
   * two characters of any piece but the final one, the cut moves to just before it, so the next
   * piece starts with the whole escape. Example with a limit of 10: 'abcdefgh%2Fxyz' first yields
   * 'abcdefgh%2', which has '%' at index 8. That piece is cut to 'abcdefgh', and the next piece is
   * '%2Fxyz'. An empty string gives an empty list.
   */
  private List<String> splitForTransport(String stringToSplit) {
    List<String> splitString = new ArrayList<>();
    int startIndex = 0;
    while (startIndex < stringToSplit.length()) {
      int endIndex = Math.min(startIndex + MAX_STRING_SIZE, stringToSplit.length());
      String s = stringToSplit.substring(startIndex, endIndex);
      // Don't cut a %XX escape in half at the end of a chunk.
      int lastPercentIndex = s.indexOf("%", s.length() - 2);
      if (lastPercentIndex >= 0 && s.length() + startIndex < stringToSplit.length()) {
        s = stringToSplit.substring(startIndex, lastPercentIndex + startIndex);
        startIndex += lastPercentIndex;
      } else {
        startIndex += s.length();
      }
      splitString.add(s);
    }
    return splitString;
  }

  @Override
  public void setLatestEdition(String editionData) {
    latestEditionData = editionData;

    notifyLatestEdition();

    // A latest-edition link arrived before the data did; open it now.
    if (latestPending) {
      latestPending = false;
      loadLatestEdition();
    }
  }

  @Override
  public void forwardToEdition(String data) {
    if (!editionOpen) return;
    String userData = CategoryEncoder.encode(data);
    mainFragment.callJs("wrapperAction.handleMessage", userData);
  }

  @Override
  public void closeSamlLogin() {
    if (samlDialog != null && samlDialog.isShowing()) {
      samlDialog.dismiss();
    }
  }

  @Override
  public void onMainPageFinished(String url) {
    if (resumeUrl != null && url.equals(resumeUrl)) {
      notifyLatestEdition();
      resumeUrl = null;
    }
  }

  @Override
  public void showSettings() {
    if (settingsFragment == null) {
      createSettingsFragment();
    }
    showFragment(settingsFragment);
    toolbarController.resetForPage();
    toolbarController.setDefaultTitle();
  }

  private SettingsFragment createSettingsFragment() {
    settingsFragment = new SettingsFragment();
    addFragment(settingsFragment);
    return settingsFragment;
  }

  /**
   * Shared success path of the biometric prompt and the credential screen: it shows the content
   * again, restarts the re-authentication timer and allows the next check to prompt.
   */
  public void onReauthenticated() {
    showMainContainer();
    lastUnlockTime = System.currentTimeMillis();
    reauthInProgress = false;
  }

  /**
   * Accepts weak biometrics only and shows a negative button. BiometricPrompt reports the negative
   * button, cancellation and hardware errors through onAuthenticationError, which falls back to
   * the device credential screen. A single failed match only calls the superclass and leaves the
   * prompt open.
   */
  private void showBiometricPrompt() {
    BiometricPrompt biometricPrompt = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        onReauthenticated();
      }
      @Override
      public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
      }

      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        showDeviceCredentialPrompt();
      }

      });

    BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();

    promptInfoBuilder.setTitle(LocalizedStrings.getText("app.reauthenticate.title") );
    promptInfoBuilder.setDescription(LocalizedStrings.getText("app.reauthenticate.message"));
    promptInfoBuilder.setNegativeButtonText(LocalizedStrings.getText("app.reauthenticate.exit"));
    promptInfoBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

    biometricPrompt.authenticate(promptInfo);
  }

  /**
   * Shows the keyguard confirmation screen with request code 2, which onActivityResult handles.
   * The intent is null when no secure lock is set, and then nothing starts. If no activity can
   * take the intent, the task's activities are finished.
   */
  public void showDeviceCredentialPrompt() {
    int REQUEST_CODE_CONFIRM_CREDENTIALS = 2;
    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
        LocalizedStrings.getText("app.reauthenticate.title"),
        LocalizedStrings.getText("app.reauthenticate.message"));
    if (intent != null) {
      try {
        startActivityForResult(intent, REQUEST_CODE_CONFIRM_CREDENTIALS);
      } catch (ActivityNotFoundException e) {
        finishAffinity();
      }
    }
  }

  @Override
  public void reloadMain(String url) {
    showMainFragment();
    currentUrl = mainFragment.resolveUrl(url);
  }

  @Override
  public void selectCategory(String category) {
    toolbarController.selectCategory(category);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        onReauthenticated();
      } else {
        finishAffinity();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      drawerLayout.closeDrawer(Gravity.LEFT);
    } else if (currentFragment != null && currentFragment.equals(inAppBrowserFragment)) {
      showCurrentFragment();
    } else if (editionOpen) {
      resumeUrl = currentUrl;
      callWithArgs("AppApi.viewState.closedEdition");
      loadMainPage(currentUrl);
    } else if (currentFragment != null && currentFragment.equals(articleFragment)) {
      showMainFragment();
      toolbarController.restoreToolbar();
      callWithArgs("AppApi.viewState.closedEdition");
      removeArticleFragment();
    } else if (currentFragment != null && currentFragment.equals(settingsFragment)) {
      showMainFragment();
      toolbarController.restoreToolbar();
    } else if (toolbarController.overlayShown) {
      toolbarController.closePurchaseView();
    } else if (drawerLocked) {
      super.onBackPressed();
    } else {
      // navigateBack needs at least two entries to reach a previous page; otherwise the default
      // back behaviour runs.
      if (navHistory.size() > 1) {
        navigateBack();
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  protected void onCreate(Bundle bundle) {

    super.onCreate(bundle);
    Reader.getUserStore().attachActivity(this);

    setTheme(R.style.AppTheme);
    setContentView(R.layout.activity_base);
    drawerLayout = findViewById(R.id.drawer_layout);

    toolbarController = new ToolbarController(this);
    toolbarController.bindViews();
    showMainFragment();
    sideFragment = (SideFragment) getSupportFragmentManager().findFragmentById(R.id.base_drawer);

    // The drawer opens by itself only while the stored flag is unset, so only on first launch.
    if (!Reader.getLibraryStore().getFlag("sideWebViewShownOnce", false)) {
      showSideWebView();
      Reader.getLibraryStore().setFlag("sideWebViewShownOnce", true);
    }
    DownloadManager.INSTANCE.attachActivity(this);
    DownloadObserver.INSTANCE.attachActivity(this);
    AccessManager.INSTANCE.setActivity(this);

    if (Build.VERSION.SDK_INT >= 21) {
      Window window = this.getWindow();
      // clear FLAG_TRANSLUCENT_STATUS flag:
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // also add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to re-draw the status bar
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // finally change the color
      window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    Context context = getApplicationContext();
    // On API 33 and above, push registration waits for POST_NOTIFICATIONS. If the permission is
    // missing, it is requested with code 2, and onRequestPermissionsResult registers once it is
    // granted.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run()
      {
        if (Build.VERSION.SDK_INT >= 33) {
          if (!hasPermission("android.permission.POST_NOTIFICATIONS")) {
            requestPermission("android.permission.POST_NOTIFICATIONS", 2);
            // wait for user to accept permission
            return;
          }
        }
        PushNotifications.register(context);
      }

    });

    DeviceChecks.initialize(context);

    String appScheme =  getResources().getString(R.string.app_scheme);
    ExternalLinks.setAppScheme(appScheme);
    editionLinkPattern = Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/", appScheme));
    pageLinkPattern= Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/pageNumber/(\\d*)/", appScheme));
    handleIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    AppLog.info("BaseActivity", "Destroying activity...");
    super.onDestroy();
    try {
      if (billingReceiver != null) {
        unregisterReceiver(billingReceiver);
      }
    } catch (Exception e) {
      AppLog.error("BaseActivity", "Failed to unregister billingBroadcastReceiver - it was probably already unregistered");
    }

    AppLog.info("BaseActivity", "Destroying billing helper.");
    if (billingHelper != null) {
      billingHelper.connect();
      billingHelper = null;
      billingReady = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    this.handleIntent(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
                && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
          // the user has accepted the permission
          Reader.getUserStore().release();
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
                && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
          PushNotifications.register(getApplicationContext());
        }
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When we return to one of the custom tab pages, refresh the page.
    if (currentFragment != null && currentFragment.equals(mainFragment) && StringUtils.isNotBlank(currentUrl)) {
      for (String src : allCustomTabSrcs) {
        if (currentUrl.contains(src)) {
          // The reload below records the src again through recordHistory, so the top copy is
          // removed first and history keeps a single entry.
          if (navHistory.size() > 0 && navHistory.get(navHistory.size() - 1).equals(src)) {
            navHistory.remove(navHistory.size() - 1);
          }
          loadMainPage(currentUrl);
          break;
        }
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    DownloadManager.INSTANCE.resume();
    DownloadManager.INSTANCE.refresh();
    AccessManager.INSTANCE.loadAccesses();
    if (FeatureFlags.isEnabled("enableDeviceReauthentication")) {
      reauthenticateIfDue();
    }
    if (FeatureFlags.isEnabled("forceDeviceAuthentication")) {
      enforceDeviceSecurity();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    DownloadManager.INSTANCE.pause();
    AccessManager.INSTANCE.saveAccesses();
  }

  @Override
  public void goLatestEdition(Long editionId, String accessibility, String title) {
      callWithArgs("AppApi.magicLinks.goLatestEdition", editionId.toString(), CategoryEncoder.encode(title), CategoryEncoder.encode(accessibility));
  }

  @Override
  public void disableKey(String data) {
    PurchaseVerificationResult verificationResult = PurchaseVerificationResult.createFromEncodedJson(data);
    long editionId = verificationResult.getEditionId();
    String purchaseVerificationType = verificationResult.getPurchaseVerificationType();

    if (!verificationResult.verificationSucceeded()) {
      // If the request failed to send to the server, don't save the purchase locally
      if (verificationResult.requestFailedToSend()) {
        billingStore.clear();
        AppLog.error("BaseActivity", "Purchase verification request failed to send to server. Error status: " + verificationResult.getErrorStatus() + "; Error thrown: " + verificationResult.getErrorThrown());
        showErrorDialog(
          LocalizedStrings.getText("msg.error"),
          verificationResult.getMessageForErrorStatus()
        );
        return;
      }

      // Otherwise only save the verification failure, not the purchase
      billingStore.updateState(
        EditionIdFormatter.formatEditionId(editionId),
        Purchase.VerificationState.FAILED
      );

      AppLog.error("BaseActivity", "Purchase verification failed on server for edition " + editionId + " with code " + verificationResult.getErrorCode());
      if (purchaseVerificationType.equals("")) {
        // An empty verification type gets an error dialog.
        showErrorDialog(
          LocalizedStrings.getText("msg.error"),
          verificationResult.getMessageForErrorStatus()
        );
        return;
      }
    }

    if (verificationResult.hasAccessKey()) {
      purchaseFlow.grantAccessKey(editionId, verificationResult.getAccessKey());
    } else {
      purchaseFlow.grantUrl(editionId, verificationResult.getUrl());
    }
  }

  @Override
  public void hideSideWebView() {
    drawerLayout.closeDrawer(Gravity.LEFT);
  }

  @Override
  public void loadCategoryList() {

    try {
      String json = Reader.getAnalytics().decrypt(categoryStore.readJsonFile("categoryList"));
      callWithVarArgs("AppApi.categoriesList", CategoryEncoder.encode(json));
      String decodedJson = UrlDecoder.decode(json);
      populateCategories(decodedJson);
    } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
      // A missing file only means no list has been saved yet, so it stays silent; other failures
      // show a dialog.
      if (!(e instanceof FileNotFoundException)) {
        showErrorDialogResources(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
      }
    }
  }

  @Override
  public boolean hasPendingIntent() {
    return (pendingIntent != null);
  }

  @Override
  public void loadCustomTabs() {
    try {
      JSONArray customTabs = new JSONArray(FeatureFlags.getConfigValue("customTabs"));

      for (int i = 0; i < customTabs.length(); i++) {
        JSONObject customTab = (JSONObject) customTabs.get(i);
        allCustomTabSrcs.add(customTab.getString("src"));
        if (!customTab.getBoolean("isExternal")) {
          customTabSrcs.add(customTab.getString("src"));
        }
      }
    } catch (JSONException e) {
      AppLog.warn("BaseActivity", "Error parsing custom tabs: " + e);
    }
  }

  @Override
  public void handleForcedSecurity() {
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (km.isKeyguardSecure()) {
      callWithArgs("AppApi.continueStartup");
    } else {
      callWithArgs("AppApi.showForcedSecurityPage");
      setAppLocked(true);
      securityPromptShown = true;
    }
  }

  @Override
  public void populateCategories(String decodedJson) {
    toolbarController.populateCategories(decodedJson);
  }

  @Override
  public void updateDownloadCategories(String data) {
    String decodedEditions = UrlDecoder.decode(data);
    JsonParser parser = new JsonParser();
    JsonArray editions = parser.parse(decodedEditions).getAsJsonArray();

    for (int i = 0; i < editions.size(); i++) {
      JsonObject edition = editions.get(i).getAsJsonObject();
      long editionId = edition.get("editionId").getAsLong();
      if (DownloadManager.INSTANCE.hasDownload(editionId)) {
        Download download = DownloadManager.INSTANCE.getDownload(editionId);
        JsonArray categories = edition.getAsJsonArray("categories");
        Type t = new TypeToken<List<String>>(){}.getType();
        List<String> categoryList = new Gson().fromJson(categories, t);
        download.setCategories(categoryList);
      }
    }
  }

  @Override
  public boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void showSpinnerFor(String editionId) {
    String millEditionId = EditionIdFormatter.formatEditionId(Long.parseLong(editionId));
    launchPurchaseFlow(millEditionId);
  }

  @Override
  public void showLoginBox(String[] params) {
    if (loginDialog != null && loginDialog.isShowing()) {
      return;
    }

    AlertDialog.Builder loginForm = new AlertDialog.Builder(this);
   loginForm.setTitle(params[0]);

    LayoutInflater inflater = LayoutInflater.from(this);
   View dialogView = inflater.inflate(R.layout.layout_login, null);

    loginForm.setView(dialogView);

    final EditText usernameField = dialogView.findViewById(R.id.usernameField);
    final EditText passwordField = dialogView.findViewById(R.id.passwordField);

    usernameField.setHint(params[1]);
    passwordField.setHint(params[2]);

    String btn1Txt = params[3];

    // These empty listeners only make the buttons appear; the real handlers are attached after
    // show().
    DialogInterface.OnClickListener btn1Listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    };

    String btn2Txt = params[4];
    DialogInterface.OnClickListener btn2Listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

      }
    };

    loginForm.setNeutralButton(btn1Txt, btn1Listener);
    loginForm.setPositiveButton(btn2Txt, btn2Listener);
    loginForm.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        loginDialog = null;
      }
    });

    runOnUiThread(new Runnable() {
      public void run() {
        loginDialog = loginForm.create();
        loginDialog.show();

        // Replacing a button's click listener after show() keeps the dialog open on tap, so status
        // text from showLoginBoxMessage can appear in it. -3 is the neutral button (reset
        // password) and -1 the positive button (login).
        loginDialog.getButton(-3).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
            String email = usernameField.getText().toString();
            callWithArgs("AppApi.session.resetPassword", quoteJs(email));

          };
        });

        loginDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view)
          {
            String email = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            callWithArgs("AppApi.session.login", quoteJs(email), quoteJs(password));
          };
        });

      }
    });

  };

  @Override
  public void resetPassword(String data) {
    String email = UrlDecoder.decode(data);
    callWithArgs("AppApi.session.resetPassword", quoteJs(email));
  }

  @Override
  public void closeLoginBox() {
    if (loginDialog != null && loginDialog.isShowing()) {
      loginDialog.dismiss();
    }
  }

  @Override
  public void setAppLocked(boolean locked) {

    // Full screen locked.
    if (locked) {
      drawerLocked = true;
      toolbarController.hideToolbar();
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    } else {
      drawerLocked = false;
      toolbarController.showToolbar();
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
  }

  @Override
  public void submitCredentials(String userName, String password) {
    callWithArgs("AppApi.session.login", quoteJs(UrlDecoder.decode(userName)), quoteJs(UrlDecoder.decode(password)));
  }

  @Override
  public void showLoginBoxMessage(String data, boolean isError) {
    if (FeatureFlags.isEnabled("useStaticLoginPage")) {
      String userData = isError ? "\"error\"" : "\"info\"";
      callWithVarArgs("onLoginIssue", quoteJs(data), userData);
    } else {
      if (loginDialog != null && loginDialog.isShowing()) {

        TextView textView = loginDialog.findViewById(R.id.loginStatus);
        textView.setVisibility(View.VISIBLE);
        textView.setText(data);
      }
    }
  }

  @Override
  public void openPdf(String url) {
    String newUrl = "file:///android_asset/content/pdfjs/web/viewer.html?file=" + UriEncoder.encode(url);
    openInAppBrowser(newUrl);
  }

  @Override
  public void sendGaMessage(String data) {
    DeviceChecks.logEvent(data);
  }

  @Override
  public void showModal(String[] params) {
    AlertDialog.Builder notification = new AlertDialog.Builder(this);
    notification.setTitle(params[0]);
    notification.setMessage(params[1]);

   String[] buttons = Arrays.copyOfRange(params, 2, params.length);

  String leftButtonTitle = buttons[buttons.length - 1];
    notification.setPositiveButton(leftButtonTitle, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        sideFragment.callJs("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 1));
      }
    });
    if (buttons.length >= 2) {
      String centerButtonTitle = buttons[buttons.length - 2];
      notification.setNegativeButton(centerButtonTitle, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          sideFragment.callJs("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 2));
        }
      });
    }
    if (buttons.length == 3) {
      String rightButtonTitle = buttons[buttons.length - 3];
      notification.setNeutralButton(rightButtonTitle, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          sideFragment.callJs("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 3));
        }
      });
    }

    runOnUiThread(new Runnable() {
      public void run() {
        notification.create().show();
      }
    });
  };

  @Override
  public void showOpenEditionModal(String[] params) {
    if (modalDialog != null && modalDialog.isShowing()) {
      return;
    }

    AccessPolicy libraryAccess = Reader.getLibraryStore().getAccessPolicy();

    if (libraryAccess.isDownloadAlways()) {
      sideFragment.callJs("AppApi.openEditionModal.download");
      return;
    } else if (libraryAccess.isOpenLiveAlways()) {
      sideFragment.callJs("AppApi.openEditionModal.openLive");
      return;
    };

    AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
    confirmation.setTitle(params[0]);
    confirmation.setMessage(params[1]);

    final View prebuiltCheckbox = View.inflate(this, R.layout.checkbox, null);
    final CheckBox checkBox = prebuiltCheckbox.findViewById(R.id.checkbox);
    checkBox.setText(params[2]);

    confirmation.setView(prebuiltCheckbox);

    String btn1Txt = params[3];
    DialogInterface.OnClickListener btn1Listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        sideFragment.callJs("AppApi.openEditionModal.openLive");
        if (checkBox.isChecked()) {
          libraryAccess.saveOpenLiveChoice();
        }
      }
    };

    String btn2Txt = params[4];
    DialogInterface.OnClickListener btn2Listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        sideFragment.callJs("AppApi.openEditionModal.download");
        if (checkBox.isChecked()) {
          libraryAccess.saveDownloadChoice();
        }
      }
    };

    String cancelBtnTxt = params[5];
    DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sideFragment.callJs("AppApi.openEditionModal.cancel");
      }
    };

    confirmation.setNegativeButton(btn1Txt, btn1Listener);
    confirmation.setPositiveButton(btn2Txt, btn2Listener);
    confirmation.setNeutralButton(cancelBtnTxt, cancelBtnListener);

    runOnUiThread(new Runnable() {
      public void run() {
        modalDialog = confirmation.create();
        modalDialog.show();
      }
    });
  }

  @Override
  public void showSideWebView() {
    drawerLayout.openDrawer(Gravity.LEFT);
  }

  @Override
  public void queueErrorMessage(String message) {
    queuedErrorMessage = message;
  }

  private void requestPermission(String permission, int requestCode) {
    if (!hasPermission(permission)) {
      requestPermissions(new String[]{permission}, requestCode);
    }
  }

  @Override
  public void handlePendingIntent() {
    Intent intent = pendingIntent;
    pendingIntent = null;

    if (intent.getExtras().containsKey("editionId")) {
      String editionId = (String) intent.getExtras().get("editionId");
      openEdition(editionId, "1");
    } else if (intent.getExtras().containsKey("deepLink")) {
      String deeplink = (String) intent.getExtras().get("deepLink");
      openUri(Uri.parse(deeplink));
    }
  }

  @Override
  public void callWithArgs(String key, String... args) {
    sideFragment.callJs(key, args);
  }

  @Override
  public void showPurchaseView(long editionId, String title) {
    toolbarController.showTitledPage(title);
  }

  @Override
  public void refreshBrowserNavigation() {
    if (inAppBrowserFragment != null && !inAppBrowserFragment.isOutOfView()) {
      toolbarController.refreshNavEnabled();
    }
  }

  @Override
  public void forwardToSidePage(String data) {
    String encodedUrl = CategoryEncoder.encode(data);
    sideFragment.callJs("AppApi.handleMessage", encodedUrl);
  }

  @Override
  public void reauthenticateIfDue() {
    if (System.currentTimeMillis() - Long.parseLong(FeatureFlags.getConfigValue("deviceReauthenticationTime")) * 1000L > lastUnlockTime
        && !reauthInProgress
        && ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure()) {
      reauthInProgress = true;
      hideMainContainer();
      if (Build.VERSION.SDK_INT >= 28) {
        showBiometricPrompt();
      } else {
        showDeviceCredentialPrompt();
      }
    }
  }

  @Override
  public void openInAppBrowser(String url) {
    // Done goes back to the fragment and toolbar from before the browser, also when the browser
    // opens a link.
    if (currentFragment != inAppBrowserFragment) {
      pendingFragment = currentFragment;
      toolbarController.showNavigationBar();
    }

    // An existing browser fragment may already have page history, so its navigation buttons are
    // refreshed; a new fragment is created by showInAppBrowser.
    if (inAppBrowserFragment != null) {
      toolbarController.refreshNavEnabled();
    }
    showInAppBrowser();
    inAppBrowserFragment.loadPage(url);
  }

  @Override
  public void showSamlLogin(String buttonText, String showButton) {
    final boolean hasButton = showButton.equals("true");
    if (samlDialog != null && samlDialog.isShowing()) {
      return;
    }

    AlertDialog.Builder samlForm = new AlertDialog.Builder(this);
    samlForm.setView(LayoutInflater.from(this).inflate(R.layout.layout_saml_login, null));
    if (hasButton) {
      samlForm.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
    }
    samlForm.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        samlDialog = null;
      }
    });

    runOnUiThread(new Runnable() {
      public void run() {
        samlDialog = samlForm.create();
        samlDialog.show();
        if (hasButton) {
          samlDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              callWithArgs("AppApi.session.onSessionAction", "\"" + null + "\"", "\"" + null + "\"", "\"" + null + "\"");
            }
          });
        }
      }
    });
  }

  @Override
  public void showQueuedError() {
    if (StringUtils.isNotBlank(queuedErrorMessage)) {
      callWithArgs("AppApi.session.displayErrorMessage", quoteJs(queuedErrorMessage));
      queuedErrorMessage = null;
    }
  }

  @Override
  public void showMainFragment() {
    if (mainFragment == null) {
      createMainFragment();
    }
    showFragment(mainFragment);
  }

  @Override
  public void setWrapperLoaded(boolean loaded) {
    this.wrapperLoaded = loaded;
  }

  @Override
  public void setSamlStatus(String status) {
    if (samlDialog != null && samlDialog.isShowing()) {
      TextView textView = samlDialog.findViewById(R.id.loginStatus);
      textView.setVisibility(View.VISIBLE);
      textView.setText(status);
    }
  }

  @Override
  public boolean tryStartActivity(Intent intent, int errorMessage) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException err) {
      Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  @Override
  public void startIntentChain(List<Intent> intents, int errorMessage) {
    Intent[] arrIntent = intents.toArray(new Intent[intents.size()]);
    try {
      startActivities(arrIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void callWithVarArgs(String args, String... pieces) {
    mainFragment.callJs(args, pieces);
  }

  @Override
  public void setStatusWithMessage(boolean loadStatus, String encodedAccessKey) {
    if (!loadStatus) {
      billingReady = false;
      return;
    }
    if (billingReady == null) {
      purchaseFlow = PurchaseRecord.createFromEncodedString(encodedAccessKey);

      initBilling();
    } else if (billingReady) {
      if (purchaseFlow != null) {
        purchaseFlow.setAccessKey(encodedAccessKey);
      }
    }
  }

  @Override
  public void setFlagWithLabel(String title, boolean flag, String message) {
    AccessManager.INSTANCE.putAccesses(title, message, flag);
    releasePurchaseFlow();
  }

  /**
   * Drops the current page and pops the one before it, then asks the side page to go there. A
   * matching custom tab src triggers goCustomTab, and a configured page value triggers the
   * matching magic link. The caller guarantees that two entries exist.
   */
  private void navigateBack() {
    navHistory.remove(navHistory.size() - 1);
    String previousUrl = navHistory.remove(navHistory.size() - 1);
    if (!customTabSrcs.isEmpty()) {
      for (String src : customTabSrcs) {
        if (previousUrl.equals(src)) {
          callWithArgs("AppApi.magicLinks.goCustomTab", CategoryEncoder.encode(src));
          break;
        }
      }
    }

    if (previousUrl.equals(FeatureFlags.getConfigValue("start-page"))) {
      callWithArgs("AppApi.magicLinks.goHome");
    } else if (previousUrl.equals(FeatureFlags.getConfigValue("home-page"))) {
      callWithArgs("AppApi.magicLinks.goHome");
    } else if (previousUrl.equals(FeatureFlags.getConfigValue("downloads-page"))) {
      callWithArgs("AppApi.magicLinks.goToMyDownloads");
    } else if (previousUrl.equals(FeatureFlags.getConfigValue("editions-page"))) {
      callWithArgs("AppApi.magicLinks.goToMyEditions");
    } else if (previousUrl.equals(FeatureFlags.getConfigValue("help-page"))) {
      callWithArgs("AppApi.magicLinks.goHelp");
    }
  }

  @Override
  public void openInArticleFragment(String url) {
    if (articleFragment != null) articleFragment.loadPage("about:blank");

    showArticle();
    toolbarController.hideToolbar();
    articleFragment.loadPage(url);
  }

  /**
   * Setting the field to null makes showArticle create a new fragment next time;
   * removeInAppBrowserFragment does the same for the browser.
   */
  private void removeArticleFragment() {
    removeFragment(articleFragment);
    articleFragment = null;
  }

  private void removeInAppBrowserFragment() {
    removeFragment(inAppBrowserFragment);
    inAppBrowserFragment = null;
  }

  /**
   * Runs on each onStart while forced security is on. A secure lock screen unlocks the app only if
   * the security page was shown before; without one, the page is shown and the app locked.
   */
  private void enforceDeviceSecurity() {
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

    if (km.isKeyguardSecure()) {
      if (securityPromptShown) {
        callWithArgs("AppApi.continueStartup");
        setAppLocked(false);
        securityPromptShown = false;
      }
    } else {
      callWithArgs("AppApi.showForcedSecurityPage");
      setAppLocked(true);
      securityPromptShown = true;
    }
  }

  /**
   * Needs editionId and userId in the decoded data, and an empty editionId does nothing. The
   * accessibility string comes from AccessManager for the decoded user, and the title from
   * DownloadManager. Malformed JSON is only logged.
   */
  private void loadLatestEdition() {
    try {
      JSONObject data = new JSONObject(UrlDecoder.decode(latestEditionData));
      String editionIdString = data.getString("editionId");
      String userData = data.getString("userId");

      if (StringUtils.isEmpty(editionIdString)) return;

      Long editionId = Long.parseLong(editionIdString);
      goLatestEdition(editionId, AccessManager.INSTANCE.getAccess(UrlDecoder.decode(userData), editionId).getAccessibilityString(), DownloadManager.INSTANCE.getTitle(editionId));

    } catch (JSONException e) {
      Log.e("LatestEdition", "Failed to load the latest edition data", e);
    }
  }

  /**
   * Adds the fragment to base_container under its class's tag; fragments stay added, and
   * showFragment hides or shows them.
   */
  private void addFragment(Fragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.base_container, fragment, getFragmentTags().get(fragment.getClass()));
    ft.commit();
  }

  /**
   * Clears currentFragment when the removed fragment is the visible one, so showFragment does not
   * later try to hide it.
   */
  private void removeFragment(Fragment fragment) {
    if (fragment == null) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    if (currentFragment == fragment) {
      currentFragment = null;
    }
    FragmentTransaction ft = fm.beginTransaction();
    ft.remove(fragment);
    ft.commit();
  }

  /**
   * A null fragment or the current one does nothing. Otherwise the current fragment is hidden and
   * the new one shown in two separate commits, and currentFragment is updated.
   */
  private void showFragment(Fragment fragment) {
    if (fragment != null && !fragment.equals(currentFragment)) {
      FragmentManager fm = getSupportFragmentManager();
      if (currentFragment != null) {
        FragmentTransaction hideTransaction = fm.beginTransaction();
        hideTransaction.hide(currentFragment);
        hideTransaction.commit();
      }
      FragmentTransaction showTransaction = fm.beginTransaction();
      showTransaction.show(fragment);
      showTransaction.commit();
      currentFragment = fragment;
    }
  }

  private com.zalvitro.androidreader.fragments.ArticleFragment createArticleFragment() {
    articleFragment = new com.zalvitro.androidreader.fragments.ArticleFragment();
    addFragment(articleFragment);
    return articleFragment;
  }

  private InAppBrowserFragment createInAppBrowserFragment() {
    inAppBrowserFragment = new InAppBrowserFragment();
    addFragment(inAppBrowserFragment);
    return inAppBrowserFragment;
  }

  /**
   * The new main fragment is also registered with DownloadsViewMode.
   */
  private com.zalvitro.androidreader.fragments.MainFragment createMainFragment() {
    mainFragment = new com.zalvitro.androidreader.fragments.MainFragment();
    addFragment(mainFragment);
    DownloadsViewMode.INSTANCE.register(mainFragment);
    return mainFragment;
  }

  /**
   * Runs at most once while billingHelper exists; the purchase store and client are created
   * together before setup starts.
   */
  private void initBilling() {
    if (billingHelper != null) {
      return;
    }
    billingStore = PurchaseStateTracker.create();
    billingHelper = new BillingClient(this);
    billingHelper.startSetup(new BillingSetupCallback() {
    });
  }

  /**
   * Resets the record but keeps it, so sendEditionList still finds a purchase flow afterwards.
   */
  private void releasePurchaseFlow() {
    if (purchaseFlow != null) {
      SessionStore store = Reader.getUserStore();
      store.getEmail(store.getSessionData());
      purchaseFlow.reset();
    }
  }

  private void clearFragments() {
    removeArticleFragment();
    removeInAppBrowserFragment();
  }

  @Override
  public void postWeb(String url, String postData, boolean saveCookies) {
    if (mainFragment != null) mainFragment.loadPage("about:blank");

    showMainFragment();
    editionOpen = false;
    mainFragment.postUrl(url, postData, saveCookies);

    toolbarController.resetForPage();
    toolbarController.setDefaultTitle();

    clearFragments();
  }

  /**
   * A non-numeric id throws NumberFormatException. While the wrapper is running, the side page
   * opens the edition with its title and the user's accessibility. Otherwise the wrapper page is
   * reloaded with goToEditionListWithEdition and atPageNumber parameters.
   */
  private void openEdition(String editionId, String pageNum) {
    long id = Long.parseLong(editionId);

    if (this.isWrapperLoaded()) {
      String title = DownloadManager.INSTANCE.getTitle(id);
      SessionStore store = Reader.getUserStore();

      String userData = store.getSessionData();
      String userEmail = store.getEmail(userData);
      String userAccessibility = AccessManager.INSTANCE.getAccess(userEmail, id).getAccessibilityString();

      callWithArgs("AppApi.magicLinks.goEdition", editionId, pageNum, CategoryEncoder.encode(title), CategoryEncoder.encode(userAccessibility));
    } else {
      Uri uri = Uri.parse("file:///android_asset/content/wrapper/index.html").buildUpon()
        .appendQueryParameter("goToEditionListWithEdition", editionId)
        .appendQueryParameter("atPageNumber", pageNum)
        .build();
      sideFragment.loadPage(uri.toString());
    }
  }

  /**
   * Links using the app's own scheme are handled now; any other intent is stored if it has extras.
   */
  private void handleIntent(Intent intent) {
    if (intent.getData() != null && intent.getData().getScheme().equals(getResources().getString(R.string.app_scheme))) {
      handleDataIntent(intent);
    } else {
      storePendingIntent(intent);
    }
  }

  private void handleDataIntent(Intent intent) {
    this.openUri(intent.getData());
  }

  /**
   * The OK button has an empty listener, so it only dismisses the dialog.
   */
  private void showErrorDialog(String title, String message) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setNegativeButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });

    runOnUiThread(new Runnable() {
      public void run() {
        alert.create().show();
      }
    });
  }

  public void showErrorDialogResources(int titleRes, int messageRes) {
    this.showErrorDialog(getString(titleRes), getString(messageRes));
  }

  /**
   * Any exception, including a null billingHelper when billing was never set up, is logged and the
   * purchase flow is skipped.
   */
  private void launchPurchaseFlow(String editionId) {
    try {
      billingHelper.launchPurchaseFlow(this, editionId, new PurchaseFlowCallback() {
      });
    } catch (Exception e) {
      AppLog.error("BaseActivity", "Could not launch purchase flow: " + e);
    }
  }

  /**
   * Intents without extras are ignored. Storing one also asks the side page for data urgently;
   * handlePendingIntent consumes it.
   */
  private void storePendingIntent(Intent intent) {
    if (intent.getExtras() != null) {
      pendingIntent = intent;
      callWithArgs("AppApi.editions.urgentRequestData");
    }
  }

  /**
   * Skips a value equal to the top entry, so reloading the same page does not grow history.
   */
  private void pushHistory(String data) {
    if (!navHistory.isEmpty()) {
      if (navHistory.get(navHistory.size() - 1).equals(data)) {
        return;
      }
    }
    navHistory.add(data);

  }

  private void recordHistory(String url) {
    // Match custom tabs with `contains`.
    if (!customTabSrcs.isEmpty()) {
      for (String src : customTabSrcs) {
        if (url.contains(src)) {
          pushHistory(src);
          break;
        }
      }
    }

    // One URL can push both a custom tab src and the first configured page value it contains,
    // checked in the order start, home, downloads, editions, help. Example: a URL containing both
    // the home and help values pushes only the home value.
    if (url.contains(FeatureFlags.getConfigValue("start-page"))) {
      pushHistory(FeatureFlags.getConfigValue("start-page"));
    } else if (url.contains(FeatureFlags.getConfigValue("home-page"))) {
      pushHistory(FeatureFlags.getConfigValue("home-page"));
    } else if (url.contains(FeatureFlags.getConfigValue("downloads-page"))) {
      pushHistory(FeatureFlags.getConfigValue("downloads-page"));
    } else if (url.contains(FeatureFlags.getConfigValue("editions-page"))) {
      pushHistory(FeatureFlags.getConfigValue("editions-page"));
    } else if (url.contains(FeatureFlags.getConfigValue("help-page"))) {
      pushHistory(FeatureFlags.getConfigValue("help-page"));
    }
  }

  /**
   * With no data yet, the request is deferred through latestPending, and setLatestEdition opens it
   * once the data arrives.
   */
  private void openLatestEdition() {
    if(StringUtils.isEmpty(latestEditionData)) {
      latestPending = true;
    } else {
      loadLatestEdition();
    }
  }

  @Override
  public void openUri(Uri data) {
    if (data.getHost().equals("pageLink")) {
      Matcher matcher = pageLinkPattern.matcher(data.toString());
      Matcher previewMatcher = editionLinkPattern.matcher(data.toString());
      String editionId = null;
      String pageNumber = null;

      if (matcher.matches()) {
        editionId = matcher.group(1);
        pageNumber = matcher.group(2);
      }

      if (previewMatcher.matches()) {
        editionId = previewMatcher.group(1);
        pageNumber = "1";
      }

      if (StringUtils.isNotEmpty(editionId) && StringUtils.isNotEmpty(pageNumber)) {
        openEdition(editionId, pageNumber);
      }
    } else if (data.getHost().equals("latest-edition")) {
      openLatestEdition();
    } else {
      // A running wrapper receives the tab as a magic link; otherwise the wrapper page is reloaded
      // with a goToTab parameter.
      if (this.isWrapperLoaded()) {
        callWithArgs("AppApi.magicLinks.goTab", CategoryEncoder.encode(data.getHost()));
      } else {
        Uri uri = Uri.parse("file:///android_asset/content/wrapper/index.html").buildUpon()
          .appendQueryParameter("goToTab", data.getHost())
          .build();
        sideFragment.loadPage(uri.toString());
      }
    }

  }

}
