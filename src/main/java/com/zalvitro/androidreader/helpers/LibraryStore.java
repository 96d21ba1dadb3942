/*
 * Reads and writes named boolean flags in one private preferences file, and hands out AccessPolicy
 * objects that work on those flags.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvitro.androidreader.settings.AccessPolicy;

/**
 * The app's own flags, kept in its private preferences.
 */
public class LibraryStore {
    private static final String prefsName = "libraryPreferences";
    private final Context context;

    public LibraryStore(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean getFlag(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void setFlag(String key, boolean value) {
        // apply() saves in the background, but getFlag sees the new value at once through the same
        // in-process preferences.
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A new object on each call, but it keeps no state of its own, so every instance reads the
     * same flags.
     */
    public AccessPolicy getAccessPolicy() {
        return new AccessPolicy(this);
    }
}
