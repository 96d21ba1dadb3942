/*
 * Empty interface accepted by BillingClient.setVerificationCallback; declares no methods.
 */
package com.zalvitro.androidreader.billing.callbacks;

public interface VerificationCallback {
}
