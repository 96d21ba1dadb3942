package com.zalvitro.androidreader.helpers;

import android.content.Intent;
import android.net.Uri;

import air.com.yudu.ReaderAIR2966641.R;

import com.zalvitro.androidreader.NativeBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Links whose scheme belongs to another app: everything but the web, local pages, scripts, the
 * app's own links and the links that the reader handles itself (mail, phone). The page's commands
 * never come here.
 */
public final class ExternalLinks {
    /**
     * Compared in lower case, since schemes ignore case.
     */
    private static final Set<String> OWN_SCHEMES = new HashSet<>(Arrays.asList(
            "http", "https", "file", "about", "javascript", "mailto", "tel"));
    /**
     * Null until setAppScheme is called; until then the app's own links count as external.
     */
    private static String appScheme;

    /** The app's own link scheme (the app_scheme string), whose links the activity opens. */
    public static void setAppScheme(String scheme) {
        appScheme = scheme;
    }

    public static boolean isExternalLink(String url) {
        // A URL with no scheme gives null and is never external.
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !OWN_SCHEMES.contains(scheme.toLowerCase())
                && !scheme.equalsIgnoreCase(appScheme);
    }

    public static void open(NativeBridge bridge, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A chain of just this one intent, with the browser failure message resource.
        bridge.startIntentChain(Collections.singletonList(intent), R.string.browser_intent_failure_message);
    }
}
