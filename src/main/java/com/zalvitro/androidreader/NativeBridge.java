/*
 * Declares the calls a host screen must provide for a web-driven reader: purchase, edition and PDF
 * views, login and SAML flows, the in-app and side browsers, category lists, queued errors, flags
 * and permission checks. It holds no state and no code, so every behaviour, any threading and any
 * order of calls are set by the implementing class. Arguments come in mixed shapes: separate
 * values, raw `String[] params` arrays and varargs.
 */
package com.zalvitro.androidreader;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

public interface NativeBridge {
    void showPurchaseView(long editionId, String title);

    void openUri(Uri uri);

    /**
     * `editionId` is a boxed `Long` here, unlike the primitive `long` in `showPurchaseView`, so
     * callers can pass null.
     */
    void goLatestEdition(Long editionId, String accessibility, String title);

    void openInAppBrowser(String url);

    void submitCredentials(String userName, String password);

    void postWeb(String url, String postData, boolean saveCookies);

    void showLoginBoxMessage(String message, boolean isError);

    void setFlagWithLabel(String key, boolean value, String label);

    /**
     * Same signature as `callWithVarArgs`; only the name tells the two apart.
     */
    void callWithArgs(String methodName, String... args);

    void startIntentChain(List<Intent> intents, int messageResId);

    void setAppLocked(boolean locked);

    void setStatusWithMessage(boolean success, String message);

    void showModal(String[] params);

    /**
     * One of three methods that return a result, with `hasPendingIntent` and `hasPermission`; all
     * the others are void.
     */
    boolean tryStartActivity(Intent intent, int messageResId);

    void openPdf(String url);

    void showSamlLogin(String buttonText, String showButton);

    void callWithVarArgs(String methodName, String... args);

    void setWrapperLoaded(boolean loaded);

    void showOpenEditionModal(String[] params);

    void setSamlStatus(String status);

    void showLoginBox(String[] params);

    void forwardToSidePage(String url);

    void openInArticleFragment(String url);

    void sendUserCredentials();

    void resetPassword(String encodedEmail);

    void showMainFragment();

    void loadMainPage(String url);

    void showEdition(String url);

    boolean hasPendingIntent();

    void handlePendingIntent();

    void saveCategoryList(String categoriesJson);

    void refreshBrowserNavigation();

    void sendEditionList(String editionList);

    void loadCustomTabs();

    void setLatestEdition(String editionData);

    void forwardToEdition(String url);

    void closeSamlLogin();

    void onMainPageFinished(String url);

    void showSettings();

    void reloadMain(String url);

    void selectCategory(String category);

    void showQueuedError();

    void disableKey(String key);

    void hideSideWebView();

    void showSpinnerFor(String key);

    void loadCategoryList();

    void queueErrorMessage(String message);

    void handleForcedSecurity();

    void sendGaMessage(String data);

    void closeLoginBox();

    void populateCategories(String decodedJson);

    void reauthenticateIfDue();

    void updateDownloadCategories(String editionList);

    void showSideWebView();

    boolean hasPermission(String permission);
}
