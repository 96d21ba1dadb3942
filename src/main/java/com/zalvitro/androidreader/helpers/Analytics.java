/*
 * Turns stored strings into Base64 text and back with AES-GCM, under one key per instance. getKey
 * derives that key on first use with PBKDF2, from two per-install random values that installValue
 * creates or reads. encrypt and decrypt then only add or strip the 12-byte IV that leads each
 * stored value. Clearing the preferences file gives a new secret and salt, so text stored before
 * that no longer decrypts.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the strings that the app stores (accesses, session, categories) with AES-GCM. The key
 * is derived with PBKDF2 from a secret and salt that are made once per install and kept in the
 * app's private preferences; each text gets its own IV, stored in front of it. Tampered text fails
 * the GCM tag check and throws BadPaddingException.
 */
public class Analytics {
    /**
     * A separate preferences file from LibraryStore's, holding only the secret and the salt.
     */
    private static final String prefsName = "analyticsPreferences";
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a tag of this many bits, 16 bytes, after the ciphertext.
     */
    private static final int TAG_BITS = 128;
    private final Context context;
    private SecretKey key;

    public Analytics(Context context) {
        this.context = context;
    }

    private synchronized SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Derived once and cached; synchronized, so two threads on one instance cannot both run
        // the slow derivation on first use.
        if (key == null) {
            // The secret is the 44-character Base64 text of 32 random bytes, used as the password
            // characters; the salt is decoded back to its 32 raw bytes.
            char[] secret = installValue("secret").toCharArray();
            byte[] salt = Base64.decode(installValue("salt"), Base64.NO_WRAP);
            // 10000 iterations and 256 bits, so the AES key is 32 bytes long.
            PBEKeySpec spec = new PBEKeySpec(secret, salt, 10000, 256);
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(encoded, "AES");
        }
        return key;
    }

    /** A random value made on first use and kept from then on. */
    private String installValue(String name) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String value = preferences.getString(name, null);
        if (value == null) {
            value = Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
            // apply() writes in the background, but the value is returned at once, and later reads
            // in the process see it from memory.
            preferences.edit().putString(name, value).apply();
        }
        return value;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public String encrypt(String text) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] iv = randomBytes(IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is IV, then ciphertext, then tag: encrypting "abc" gives 12 + 3 + 16 = 31 bytes,
        // which is 44 Base64 characters.
        byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(stored, Base64.NO_WRAP);
    }

    public String decrypt(String stored) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] data;
        try {
            // DEFAULT also accepts line breaks; bad Base64 is turned into
            // IllegalBlockSizeException, so callers only handle the declared exceptions.
            data = Base64.decode(stored, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IllegalBlockSizeException("Not Base64: " + e.getMessage());
        }
        // 28 bytes is the least a real value can have: the IV and tag of an empty string.
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalBlockSizeException("Too short to be encrypted text");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes; doFinal then decrypts the rest and checks its
        // tag.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
