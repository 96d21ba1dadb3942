package com.zalvitro.androidreader.helpers;

import org.json.JSONObject;

/**
 * The page's configValues: feature flags and settings for the whole app, replaced on each load.
 */
public final class FeatureFlags {
    /**
     * Empty until the first load, so every flag reads false and every value reads as unset.
     */
    private static JSONObject values = new JSONObject();

    public static void load(JSONObject configValues) {
        // The whole set is replaced, not merged: a key missing from the new load reads as unset.
        // It must not be null.
        values = configValues;
    }

    public static boolean isEnabled(String key) {
        // Only true or the text "true" count as enabled.
        return values.optBoolean(key, false);
    }

    /**
     * Returns null when the value is unset.
     */
    public static String getString(String key) {
        // Both missing and JSON null count as unset; a number comes back as its text.
        return values.isNull(key) ? null : values.optString(key);
    }

    /**
     * Returns the value as text (a list or object as its JSON), or "" when it is unset.
     */
    public static String getConfigValue(String key) {
        return values.isNull(key) ? "" : values.opt(key).toString();
    }
}
