/*
 * Broadcast receiver for billing intents whose onReceive returns at once, ignoring every context
 * and intent.
 */
package com.zalvitro.androidreader.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        return;
    }

}
