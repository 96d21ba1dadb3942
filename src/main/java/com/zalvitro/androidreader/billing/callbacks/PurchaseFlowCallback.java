/*
 * Empty interface used as the callback type for launchPurchaseFlow.
 */
package com.zalvitro.androidreader.billing.callbacks;

public interface PurchaseFlowCallback {}
