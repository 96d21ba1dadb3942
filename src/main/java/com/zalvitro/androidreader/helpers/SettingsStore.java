package com.zalvitro.androidreader.helpers;

import android.content.Context;

/**
 * What the app reads of the device's own settings.
 */
public class SettingsStore {
    private final Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * "tablet" when the screen's smallest width is 600dp or more, else "phone".
     */
    public String getDeviceClassification() {
        // For example, a smallest width of 600 gives "tablet" and 599 gives "phone". Smallest
        // width does not change when the device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }
}
