package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;

import java.util.HashMap;
import java.util.List;

/**
 * The older stored format of the accesses: one list of all users' accesses, each naming its user
 * by email, and its accessibility by a flag.
 */
public class LegacyAccess {
    private String email;
    private long editionId;
    /**
     * A flag only: true reads as ACCESSIBLE and false as RESTRICTED.
     */
    private boolean accessible;
    private boolean needsKey;

    public long getEditionId() {
        return editionId;
    }

    public AccessibilityType getAccessibility() {
        return accessible ? AccessibilityType.ACCESSIBLE : AccessibilityType.RESTRICTED;
    }

    public boolean getNeedsKey() {
        return needsKey;
    }

    /**
     * Reads the legacy list into the current map of accesses by email, then by edition id.
     */
    public static HashMap<String, HashMap<Long, Access>> getAccessesMapFromLegacyJson(String json) {
        List<LegacyAccess> legacyAccesses = new Gson().fromJson(json, new TypeToken<List<LegacyAccess>>() {
        }.getType());
        HashMap<String, HashMap<Long, Access>> accesses = new HashMap<>();
        for (LegacyAccess legacyAccess : legacyAccesses) {
            // An entry without an email is grouped under the null key.
            if (!accesses.containsKey(legacyAccess.email)) {
                accesses.put(legacyAccess.email, new HashMap<Long, Access>());
            }
            // A later entry for the same email and edition replaces the earlier one.
            accesses.get(legacyAccess.email).put(legacyAccess.editionId, Access.createFromLegacyAccess(legacyAccess));
        }
        return accesses;
    }
}
