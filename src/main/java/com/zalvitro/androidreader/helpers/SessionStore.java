/*
 * Keeps one session string in private SharedPreferences under a fixed key, encrypted with
 * Reader.getAnalytics() before it is written and decrypted when it is read back. Callers first get
 * the plain string from getSessionData, then pass it to getEmail, getPassword or
 * getThirdPartySubscriberToken, which read single fields from it as JSON. Only the preferences
 * file is shared between calls; the instance holds nothing but the context.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class SessionStore {
    private static String prefsName = "sessionDataPreferences";
    private static String sessionDataKey = "sessionData";
    Context context;


    public SessionStore(Context context) {
        this.context = context;
    }

    public void release() {
    }

    public void clear() {
        // Removes only the session key; any other entries in the same preferences file stay.
        SharedPreferences.Editor editor = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.remove(sessionDataKey);
        editor.apply();
    }

    public String getSessionData() {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String sessionData = preferences.getString(sessionDataKey, null);
        // A missing key yields null, which skips decryption and is returned unchanged.
        if (sessionData != null) {
            try {
                sessionData = Reader.getAnalytics().decrypt(sessionData);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                // Any decryption failure also returns null, so callers cannot tell corrupt data
                // from no data.
                return null;
            }
        }
        return sessionData;
    }

    public String getEmail(String sessionData) {
        // For example, '{"email":"x"}' gives "x", while null or blank input gives "".
        return extractJsonValue(sessionData, "email");
    }

    public void setSessionData(String sessionData) {
        String encrypted;
        try {
            encrypted = Reader.getAnalytics().encrypt(sessionData) ;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // On encryption failure nothing is written, so the previously stored value stays in
            // place.
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(sessionDataKey, encrypted);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSessionData already sees the new value.
        editor.apply();
    }

    public void attachActivity(BaseActivity activity) {
    }

    public String getThirdPartySubscriberToken(String sessionData) {
        return extractJsonValue(sessionData, "thirdPartySubscriberToken");
    }

    public String getPassword(String sessionData) {
        return extractJsonValue(sessionData, "password");
    }

    /**
     * Returns "" when the data fails the StringUtils.isNotBlank check, is not valid JSON or lacks the key;
     * optString also yields "" for a missing key.
     */
    private String extractJsonValue(String sessionData, String key) {
        try {
            if (StringUtils.isNotBlank(sessionData)) {
                JSONObject sessionJson = new JSONObject(sessionData);
                // optString returns a non-string value as text, so a number 5 comes back as "5".
                String value = sessionJson.optString(key);
                return value;
            }
        } catch (JSONException e) {
            //fall through
        }
        return "";
    }
}
