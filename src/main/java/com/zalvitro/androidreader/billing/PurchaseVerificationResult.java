/*
 * Result object built by createFromEncodedJson, which ignores its argument and returns a fresh
 * instance. Every accessor returns a fixed value: false for the Boolean checks, an empty string
 * for the text getters and 0 for getEditionId. Because verificationSucceeded and hasAccessKey are
 * always false, callers branching on them always take the failure or no-key path.
 */
package com.zalvitro.androidreader.billing;

public class PurchaseVerificationResult {
    private PurchaseVerificationResult() {
    }

    public static PurchaseVerificationResult createFromEncodedJson(String encodedJson) {
        return new PurchaseVerificationResult();
    }

    public Boolean requestFailedToSend() {
        return false;
    }

    public String getErrorThrown() {
        return "";
    }

    public String getErrorCode() {
        return "";
    }

    public String getErrorStatus() {
        return "";
    }

    public String getMessageForErrorStatus() {
        return "";
    }

    public Boolean verificationSucceeded() {
        return false;
    }

    public String getPurchaseVerificationType() {
        return "";
    }

    public String getAccessKey() {
        return "";
    }

    public Boolean hasAccessKey() {
        return false;
    }

    public long getEditionId() {
        return 0L;
    }

    public String getContentDecryptionKey() {
        return "";
    }

    public String getArticleViewUrl() {
        return "";
    }

    public String getUrl() {
        return "";
    }

    public String getWrapperZipUrl() {
        return "";
    }
}
