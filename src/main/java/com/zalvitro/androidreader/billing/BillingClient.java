/*
 * Billing client facade whose connect, launchPurchaseFlow and setVerificationCallback methods
 * return at once without reading their arguments or calling any callback.
 */
package com.zalvitro.androidreader.billing;

import android.app.Activity;
import android.content.Context;

import com.zalvitro.androidreader.billing.callbacks.PurchaseFlowCallback;
import com.zalvitro.androidreader.billing.callbacks.VerificationCallback;
import com.zalvitro.androidreader.billing.listeners.BillingSetupCallback;

public class BillingClient {

    public BillingClient(Context context) {
        // The application context is looked up but not kept, so a null context only surfaces here
        // as a NullPointerException.
        context.getApplicationContext();
    }

    public void connect() {
        return;
    }

    /**
     * Returns without invoking the callback, so billing is never reported ready.
     */
    public void startSetup(BillingSetupCallback callback) {
        return;
    }

    public void launchPurchaseFlow(Activity activity, String editionId, PurchaseFlowCallback callback) {
        return;
    }

    public void setVerificationCallback(VerificationCallback callback) {
        return;
    }
}
