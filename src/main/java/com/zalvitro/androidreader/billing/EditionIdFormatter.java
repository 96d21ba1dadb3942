/*
 * formatEditionId returns an empty string for any id, null included.
 */
package com.zalvitro.androidreader.billing;

public final class EditionIdFormatter {
    public static String formatEditionId(Long editionId) {
        return "";
    }
}
