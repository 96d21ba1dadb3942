package com.zalvitro.androidreader.helpers;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlDecoder {

    /**
     * Decodes a URL encoded string using `UTF-8`.
     * <p>
     * This wraps Java's {@link URLDecoder#decode(String, String)}, returning an empty
     * string if decoding fails.
     *
     * @param value The URI encoded value string to decode
     * @return decoded URI string
     */
    public static String decode(String value) {
        // Falls back to "" when decoding throws UnsupportedEncodingException; other runtime
        // exceptions from URLDecoder still propagate.
        String decodedValue = "";
        try {
            decodedValue = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("UrlDecoder", "Could not decode URL-encoded string: ", e);
        }
        return decodedValue;
    }

    /**
     * Convenience method for decoding an array of URL encoded values
     *
     * @param values array of URI encoded values
     * @return array of URI decoded values
     */
    public static String[] decodeAll(String[] values) {
        // Output keeps input order and length; a failed value becomes "".
        String[] decodedValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            decodedValues[i] = decode(value);
        }

        return decodedValues;
    }
}
