package com.zalvitro.androidreader.helpers;

import android.content.Context;

/**
 * Built once by Reader for the whole process; nothing in this program calls it.
 */
public class WebBridge {

    /**
     * The context is not kept; building this does nothing.
     */
    public WebBridge(Context context) {
    }
}
