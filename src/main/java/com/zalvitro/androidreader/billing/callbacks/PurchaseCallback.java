/*
 * Marker interface with no methods; any class can implement it.
 */
package com.zalvitro.androidreader.billing.callbacks;

public interface PurchaseCallback {
}
