/*
 * Connects Firebase Cloud Messaging to the app's push handling through two static methods.
 * requestToken reads the current FCM token. When the token is non-empty, it stores it as the "FCM"
 * registration ID and queues an MG registration task through RmmTask. When the token is empty, it
 * does nothing. handlePushMsg takes the "message" entry from an incoming message's data map and
 * passes it to the inherited handleMsg, tagged with the "FCM" channel.
 */
package com.samsung.android.rlc.receiver.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.android.rlc.receiver.handler.MgRegistrationHandler;
import com.samsung.android.rlc.receiver.handler.PushMsgHandler;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;

import java.util.Map;

public class FCMHandler extends PushMsgHandler {
    private static final String TAG = FCMHandler.class.getName();

    /**
     * Key in the RemoteMessage data map whose value is forwarded as the push payload.
     */
    private static final String MESSAGE = "message";

    public static void requestToken(Context context) {
        Log.d(TAG, "request FCM token ");

        try {
            Log.d(TAG, "FCM getToken start.");
            String token = FirebaseInstanceId.getInstance().getToken();
            // No preference is written and no task is queued in this branch, so the saved
            // registration ID stays as it was.
            if (TextUtils.isEmpty(token)) {
                Log.d(TAG, "FCM token is empty. new token will be trigger soon.");
            } else {
                Log.d(TAG, "FCM Token is not empty. so we'll request mg register");
                String oldToken = PreferencesUtil.getRegistrationID(context, "FCM");
                Log.w(TAG, "[FCM]Saved Registration ID :" + oldToken);
                Log.w(TAG, "[FCM]New Registration ID :" + token);
                // The new token replaces the saved one before the MG registration bundle is built
                // for the "FCM" channel.
                PreferencesUtil.setRegistrationID(context, token, "FCM");
                Bundle task = MgRegistrationHandler
                        .makeMgRegistrationBundle(context, "FCM");
                RmmTask.startTask(context, task, RmmTask.FCM_MG_REGISTRATION);
            }
        } catch (Exception e) {
            // Any failure in getting the token, saving it or starting the task is only logged and
            // printed; nothing is retried here.
            Log.e(TAG, "Exception happends in getToken.");
            e.printStackTrace();
        }
    }

    public static void handlePushMsg(Context context, RemoteMessage message) {
        Map data = message.getData();
        // This is null when the data map has no "message" key, and it is passed on unchanged.
        String pushMessage = (String)data.get(MESSAGE);

        try {
            handleMsg(context, pushMessage, "FCM");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
