package com.zalvitro.androidreader.helpers;

import org.json.JSONObject;

public final class CategoryEncoder {

    /**
     * Gives a value as one quoted JS string argument, escaped so that it cannot end the string
     * early; null gives the empty string "".
     */
    public static String encode(String value) {
        // For example, a"b gives "a\"b", surrounding quotes included.
        return JSONObject.quote(value);
    }
}
