package com.zalvitro.androidreader.helpers;

import android.net.Uri;

public final class UriEncoder {

    /**
     * Encodes a URL string using `UTF-8`.
     *
     * @param value The URI value string to encode
     * @return encoded URI string
     */
    public static String encode(String value) {
        // The second argument of Uri.encode is the set of characters left unencoded, so those
        // characters pass through as is.
        return Uri.encode(value, "UTF-8");
    }

}
