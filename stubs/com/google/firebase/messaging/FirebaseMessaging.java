package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

/**
 * STAND-IN for the push service's client, which no registry here serves and whose server can't be
 * had: it only keeps, in this process, the topics this device is subscribed to. Nothing is sent or
 * received.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Subscribing takes effect at once and returns nothing; Firebase returns a Task.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** The topics this device is subscribed to. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
