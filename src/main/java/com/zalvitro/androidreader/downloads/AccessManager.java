/*
 * Keeps each user's edition accesses in memory as email → (edition id → Access) and persists the
 * whole structure as encrypted JSON in accessManager.json. loadAccesses reads, decrypts and parses
 * the file, and putAccesses merges one user's new map and saves at once. getAccess answers
 * lookups. setActivity must be called before any save or load can fail, because failures are
 * reported through that activity's error dialog.
 */
package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR2966641.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;
import com.zalvitro.androidreader.helpers.StorageHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public enum AccessManager {
    INSTANCE;

    private HashMap<String, HashMap<Long, Access>> accesses = new HashMap<>();
    /**
     * Gson needs these TypeTokens to keep the generic types that erasure drops, so Long keys and
     * Access values deserialize correctly.
     */
    private Type accessesType = new TypeToken<HashMap<String, HashMap<Long, Access>>>() {
    }.getType();
    private Type accessMapType = new TypeToken<HashMap<Long, Access>>() {
    }.getType();

    private static final Gson gson = new Gson();

    /**
     * Resolved once, when the enum is first used, so Reader's content cache must exist by then.
     */
    private StorageHelper storage = Reader.getContentCache();
    private BaseActivity activity;

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Encryption or write failures are caught and shown as a dialog, not thrown, so callers cannot
     * tell whether the save worked.
     */
    public void saveAccesses() {
        try {
            String rawJson = Reader.getAnalytics().encrypt(toJson());
            storage.saveJson(rawJson, "accessManager.json");
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeySpecException | BadPaddingException | InvalidKeyException e) {
            activity.showErrorDialogResources(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
        }
    }

    public String toJson() {
        return gson.toJson(accesses, accessesType);
    }

    public void loadAccesses() {
        try {
            String encrypted = storage.readJsonFile("accessManager.json");
            String decrypted = Reader.getAnalytics().decrypt(encrypted);

            parseAccesses(decrypted);

        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // FileNotFoundException is an IOException; staying silent lets a first run with no
            // saved file keep the initially empty map.
            if (!(e instanceof FileNotFoundException)) {
                activity.showErrorDialogResources(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
            }
        }
    }

    public void parseAccesses(String json) {
        try {
            // Replaces the whole map rather than merging, so anything loaded earlier is discarded.
            accesses = gson.fromJson(json, accessesType);
        } catch (JsonSyntaxException e) {
            // not in the current format, so parse it as legacy json
            accesses = LegacyAccess.getAccessesMapFromLegacyJson(json);
        }
    }

    public Access getAccess(String email, long editionId) {
        HashMap<Long, Access> userAccesses = accesses.get(email);
        if (userAccesses == null)
            return Access.createFalseAccess();

        Access access = userAccesses.get(editionId);
        if (access == null)
            return Access.createFalseAccess();
        return access;
    }

    /**
     * With removeUneviaccesses false, or no earlier map for this email, the new map replaces the
     * old outright. Otherwise old entries survive only if the new map also has them or the edition
     * is downloaded, then new entries overwrite matching ones. Example: old {1,2,3}, new {2,4},
     * edition 3 downloaded: 1 is dropped, leaving 2 and 4 from the new map and 3 from the old.
     */
    public void putAccesses(String email, String putAccesses, boolean removeUneviaccesses) {
        HashMap<Long, Access> newUserAccesses = gson.fromJson(putAccesses, accessMapType);
        HashMap<Long, Access> oldUserAccesses = accesses.get(email);
        if (!removeUneviaccesses || oldUserAccesses == null) { // can only remove if we have saved older accesses
            accesses.put(email, newUserAccesses);
        } else {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // values().
            Iterator<Access> iterator = oldUserAccesses.values().iterator();
            while (iterator.hasNext()) {
                Access access = iterator.next();

                Long editionId = access.getEditionId();
                boolean newAccesses = newUserAccesses.containsKey(editionId);
                boolean hasDownloaded = DownloadManager.INSTANCE.isDownloaded(editionId);
                if (!newAccesses && !hasDownloaded) {
                    iterator.remove();
                }
            }
            oldUserAccesses.putAll(newUserAccesses);
            accesses.put(email, oldUserAccesses);
        }

        // Every call persists the full map, whichever branch ran.
        saveAccesses();
    }
}
