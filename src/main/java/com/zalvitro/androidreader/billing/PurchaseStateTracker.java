/*
 * Instances come only from create(), since the constructor is private. updateState and clear
 * return at once, so no state is kept between calls.
 */
package com.zalvitro.androidreader.billing;

public class PurchaseStateTracker {

    private PurchaseStateTracker() {
    }

    public static PurchaseStateTracker create() {
        return new PurchaseStateTracker();
    }

    public void updateState(String editionId, Purchase.VerificationState state) {
        return;
    }

    public void clear() {
        return;
    }
}
