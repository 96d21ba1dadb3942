package com.zalvitro.androidreader.billing.listeners;

/**
 * Marker interface with no methods, passed to BillingClient.startSetup.
 */
public interface BillingSetupCallback {
}
