package com.zalvitro.androidreader.downloads;

import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;

/**
 * One user's access to one edition, as the page sends it (Gson fields).
 */
public class Access {
    private long editionId;
    /**
     * Gson uses the private constructor, so this default stands when the page sends no
     * accessibility.
     */
    private AccessibilityType accessibility = AccessibilityType.RESTRICTED;
    private boolean needsKey;

    private Access() {
    }

    /**
     * No access: edition id 0, restricted, no key needed.
     */
    public static Access createFalseAccess() {
        // Edition id 0 stands for no edition here.
        return new Access();
    }

    /**
     * The legacy format has only a flag, so the result is never ACQUIRABLE.
     */
    public static Access createFromLegacyAccess(LegacyAccess legacyAccess) {
        Access access = new Access();
        access.editionId = legacyAccess.getEditionId();
        access.accessibility = legacyAccess.getAccessibility();
        access.needsKey = legacyAccess.getNeedsKey();
        return access;
    }

    public long getEditionId() {
        return editionId;
    }

    public AccessibilityType getAccessibility() {
        return accessibility;
    }

    /** The accessibility as the page names it, e.g. "accessible". */
    public String getAccessibilityString() {
        // Lower-casing the enum name gives the same names that AccessibilityType declares for
        // Gson.
        return accessibility.name().toLowerCase();
    }

    public boolean getNeedsKey() {
        return needsKey;
    }
}
