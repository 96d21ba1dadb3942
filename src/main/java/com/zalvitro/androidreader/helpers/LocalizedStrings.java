package com.zalvitro.androidreader.helpers;

import org.json.JSONObject;

/**
 * The page's localisableStrings, replaced on each load.
 */
public final class LocalizedStrings {
    /**
     * Until the first load, every lookup gives back its key.
     */
    private static JSONObject strings = new JSONObject();

    public static void load(JSONObject localisableStrings) {
        strings = localisableStrings;
    }

    /**
     * Returns the key itself when no string is known for it.
     */
    public static String get(String key) {
        // A missing string shows as its key rather than as blank.
        return strings.optString(key, key);
    }

    public static String getText(String key) {
        return get(key);
    }
}
