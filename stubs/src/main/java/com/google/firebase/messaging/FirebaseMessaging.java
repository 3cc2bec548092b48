package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's FirebaseMessaging: remembers whether auto-init is enabled.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Not persisted, unlike Firebase's.
     */
    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}
