/*
 * Adds the browser-button actions to a main-role web fragment. Each navigation goes through
 * withWebView, so it waits for the view and runs on the UI thread. The can-go checks and
 * isOutOfView read the web view directly and answer false or true while it is absent.
 */
package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;
import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.SubfragmentType;

/**
 * The in-app browser: outside pages and PDFs, under the toolbar's browser buttons.
 */
public class InAppBrowserFragment extends ReaderWebFragment {

    @Override
    protected FragmentRole getRole() {
        return FragmentRole.MAIN_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView, which is where client is created.
        client.setSubfragmentType(SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT);
        return view;
    }

    /**
     * True while the browser's page is out of view (hidden, or no web view yet), when the
     * toolbar's buttons have nothing to follow.
     */
    public boolean isOutOfView() {
        return isHidden() || webView == null;
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        // Queued if there is no web view yet, and run once the view is created.
        withWebView(new Runnable() {
            public void run() {
                webView.goBack();
            }
        });
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    public void goForward() {
        withWebView(new Runnable() {
            public void run() {
                webView.goForward();
            }
        });
    }

    public void reload() {
        withWebView(new Runnable() {
            public void run() {
                webView.reload();
            }
        });
    }

    public String getCurrentUrl() {
        // Falls back to the last requested URL while there is no web view or it has no URL yet.
        return webView != null && webView.getUrl() != null ? webView.getUrl() : getUrl();
    }
}
