/*
 * Record of purchased editions with encode and decode entry points. createFromEncodedString always
 * returns null, and every instance method, from toEncodedString through reset, runs throw null,
 * which raises a NullPointerException at once, so no call on a record completes normally.
 */
package com.zalvitro.androidreader.billing;

import java.util.List;

public class PurchaseRecord {

    public static PurchaseRecord createFromEncodedString(String encodedString) {
        return null;
    }

    public String toEncodedString() {
        throw null;
    }

    public List<Long> getEditionIds() {
        throw null;
    }

    public void addEdition(Long editionId, String accessKey) {
        throw null;
    }

    public void removeEdition(Long editionId, String errorThrown) {
        throw null;
    }

    public void setAccessKey(String accessKey) {
        throw null;
    }

    public void resume() {
        throw null;
    }

    public void grantAccessKey(long editionId, String accessKey) {
        throw null;
    }

    public void grantUrl(long editionId, String url) {
        throw null;
    }

    public void reset() {
        throw null;
    }
}
