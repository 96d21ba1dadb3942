package com.zalvitro.androidreader.helpers;

import android.content.Context;

/**
 * Built once by Reader for the whole process; it keeps the application context and nothing in
 * this program calls it.
 */
public class WebBridge {
    private final Context context;

    public WebBridge(Context context) {
        this.context = context;
    }
}
