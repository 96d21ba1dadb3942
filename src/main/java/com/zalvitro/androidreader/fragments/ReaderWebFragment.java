package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zalvitro.androidreader.NativeBridge;
import com.zalvitro.androidreader.ReaderWebViewClient;
import com.zalvitro.androidreader.fragments.ReaderFragmentTypes.FragmentRole;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is one web view with JavaScript on, whose ReaderWebViewClient hands the page's
 * commands to the activity. Pages and scripts asked for before the view exists, or from another
 * thread, run on the UI thread once it does.
 */
public abstract class ReaderWebFragment extends Fragment {
    /**
     * Posts to the main thread from any thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected WebView webView;
    protected ReaderWebViewClient client;
    private String url;
    /**
     * Read and changed only on the UI thread, through withWebView.
     */
    private final List<Runnable> pending = new ArrayList<>();

    protected abstract FragmentRole getRole();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // The activity must implement NativeBridge, otherwise this throws ClassCastException.
        client = new ReaderWebViewClient((NativeBridge) requireActivity(), getRole());
        webView.setWebViewClient(client);
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Copied and cleared before running, so the queued actions run in request order and run
        // only once.
        List<Runnable> queued = new ArrayList<>(pending);
        pending.clear();
        for (Runnable action : queued) {
            action.run();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that later actions queue until the next view is created.
        webView = null;
    }

    /** Runs the action on the UI thread with the web view, once there is one. */
    protected void withWebView(final Runnable action) {
        // Off the UI thread, the request is re-posted, and the null check happens there, on the
        // thread that sets webView.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                public void run() {
                    withWebView(action);
                }
            });
        } else if (webView == null) {
            pending.add(action);
        } else {
            action.run();
        }
    }

    /** The URL that this fragment was last asked to show. */
    public String getUrl() {
        return url;
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    /** Loads url, keeping cookies again after a post that dropped them (MainFragment.postUrl). */
    public void loadPage(final String url) {
        // Set before the page loads, so getUrl reflects the request at once.
        this.url = url;
        withWebView(new Runnable() {
            public void run() {
                CookieManager.getInstance().setAcceptCookie(true);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Runs method(args joined by ",") in the page; string args carry their own quotes.
     */
    public void callJs(String method, String... args) {
        // For example, callJs("f", "'a'", "1") runs f('a',1). The caller must quote and escape
        // string args.
        final String script = method + "(" + TextUtils.join(",", args) + ")";
        withWebView(new Runnable() {
            public void run() {
                // The script's result is ignored.
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
