package com.zalvitro.androidreader;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Callback surface through which page code asks the native side to act; every method is abstract,
 * so an implementer must supply all of them.
 */
public interface NativeBridge {
    void notifyDownloadProgress(long value, String text);

    void openUri(Uri uri);

    void recordPurchase(Long id, String key, String value);

    void showMessage(String message);

    void runScript(String script, String callback);

    void setCookieValue(String cookie, String domain, boolean secure);

    void setFlag(String key, boolean value);

    void setFlagWithLabel(String key, boolean value, String label);

    /**
     * The args are handed on as they are, so a string argument must already carry its own quotes,
     * as the callers in ToolbarController do.
     */
    void callWithArgs(String methodName, String... args);

    void startIntentChain(List<Intent> intents, int messageResId);

    void setFullscreen(boolean fullscreen);

    void setStatusWithMessage(boolean success, String message);

    void callWithParams(String[] args);

    /**
     * Returns whether the intent was started; messageResId names the string resource to show when
     * it was not.
     */
    boolean tryStartActivity(Intent intent, int messageResId);

    void hideMessage(String message);

    void runScriptWithCallback(String script, String callback);

    void callWithVarArgs(String methodName, String... args);

    void setLoading(boolean loading);

    void callWithList(String[] args);

    void navigateTo(String url);

    void callArray(String[] args);

    void openPage(String pageName);

    void closePage(String pageName);

    void reload();

    void loadUrl(String url);

    void goBack();

    void goTo(String target);

    void setTitle(String title);

    boolean isBusy();

    void clearCache();

    void clearKey(String key);

    void pauseView();

    void resumeKey(String key);

    void hideLoading();

    void removeItem(String item);

    void logEvent(String event);

    void finishActivity();

    void finishWith(String value);

    void clearHistory();

    void markRead(String id);

    void dismissDialog(String dialog);

    void enableInput();

    void disableKey(String key);

    void showSpinner();

    void showSpinnerFor(String key);

    void refreshView();

    void refreshKey(String key);

    void saveState();

    void saveKey(String key);

    void restoreState();

    void restoreKey(String key);

    void resetView();

    void resetKey(String key);

    void flushPending();

    boolean hasKey(String key);
}
