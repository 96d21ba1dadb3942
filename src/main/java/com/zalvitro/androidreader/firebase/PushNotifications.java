package com.zalvitro.androidreader.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.helpers.SessionStore;

/**
 * Push notifications: the device is subscribed to the topic of the signed-in user's
 * thirdPartySubscriberToken, and to no topic when nobody is signed in.
 */
public final class PushNotifications {
    private static final String prefsName = "pushNotificationPreferences";
    private static final String topicKey = "subscribedTopic";

    /** At start, once notifications are allowed: subscribes the device. */
    public static void register(Context context) {
        updateSubscription(context);
    }

    /** Subscribes to the signed-in user's topic and drops the one subscribed to before. */
    public static synchronized void updateSubscription(Context context) {
        SessionStore store = Reader.getUserStore();
        String topic = store.getThirdPartySubscriberToken(store.getSessionData());
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Empty when nothing is subscribed. This stored topic is the one the next call drops.
        String previousTopic = preferences.getString(topicKey, "");
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Dropped only when the topic changes, so the same topic stays subscribed.
        if (!previousTopic.isEmpty() && !previousTopic.equals(topic)) {
            messaging.unsubscribeFromTopic(previousTopic);
        }
        if (!topic.isEmpty()) {
            messaging.subscribeToTopic(topic);
        }
        // Stored even when empty, so that after sign-out there is nothing left to drop next time.
        preferences.edit().putString(topicKey, topic).apply();
    }
}
