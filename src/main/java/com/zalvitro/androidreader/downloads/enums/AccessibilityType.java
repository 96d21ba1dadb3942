package com.zalvitro.androidreader.downloads.enums;

import com.google.gson.annotations.SerializedName;

/**
 * What a user may do with an edition: read it, buy it, or neither. The page names each in lower
 * case.
 */
public enum AccessibilityType {
    /**
     * These names are what Gson reads and writes, and they match Access.getAccessibilityString.
     */
    @SerializedName("accessible") ACCESSIBLE,
    @SerializedName("acquirable") ACQUIRABLE,
    @SerializedName("restricted") RESTRICTED
}
