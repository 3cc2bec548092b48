package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: hands out this install's registration token, made
 * once (random) and kept for the life of the process; the FCM stand-in addresses the app by it.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; Firebase's may return null.
     */
    public synchronized String getToken() {
        if (sToken == null) {
            sToken = UUID.randomUUID().toString();
        }
        return sToken;
    }
}
