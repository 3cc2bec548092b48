/*
 * Receives FCM data messages and forwards each one, with the application context, to
 * FCMHandler.handlePushMsg. Any exception is logged and swallowed so the callback returns
 * normally. Deleted-message notices are passed to the base class and then only logged.
 */
package com.samsung.android.rlc.receiver.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.android.rlc.util.Log;

public class RmmFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = RmmFirebaseMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG,"FCM Message received");
        Log.d(TAG, "CHECKPOINT1 - RECEIVED PUSH MESSAGE WITH FCM");

        try {
            // handlePushMsg catches errors from handleMsg itself; this catch covers failures
            // before that call, such as reading the data map.
            FCMHandler.handlePushMsg(getApplicationContext(), message);
        } catch (Exception e) {
            Log.e(TAG, "FCMHandler.handleMsg: "+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG,"FCM onDeletedMessages");
    }
}
