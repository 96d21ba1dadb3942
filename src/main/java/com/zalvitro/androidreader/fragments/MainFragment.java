package com.zalvitro.androidreader.fragments;

import android.net.Uri;
import android.webkit.CookieManager;

import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;
import com.zalvitro.androidreader.helpers.UrlDecoder;

import java.nio.charset.StandardCharsets;

/**
 * The main web view: the app's pages and the online editions.
 */
public class MainFragment extends ReaderWebFragment {

    @Override
    protected FragmentRole getRole() {
        return FragmentRole.MAIN_FRAGMENT;
    }

    /**
     * Loads the url and returns it; a relative path is made absolute under the app's content, as
     * the goURI command does.
     */
    public String resolveUrl(String url) {
        String decoded = UrlDecoder.decode(url);
        String absolute = Uri.parse(decoded).getScheme() == null ? "file:///android_asset/content/" + decoded : decoded;
        loadPage(absolute);
        return absolute;
    }

    /**
     * Posts postData to url; the cookies that the answer sets are kept only when saveCookies is set.
     */
    public void postUrl(final String url, final String postData, final boolean saveCookies) {
        // Recorded at once, so getUrl reports it while the post waits for the view.
        setUrl(url);
        withWebView(new Runnable() {
            public void run() {
                // Cookie acceptance applies to all web views. The next loadPage turns it back on.
                CookieManager.getInstance().setAcceptCookie(saveCookies);
                webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
