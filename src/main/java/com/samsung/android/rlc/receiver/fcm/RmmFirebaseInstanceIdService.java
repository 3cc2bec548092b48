/*
 * Handles Firebase's token-refresh callback by registering the device with MG again using the new
 * token. It logs the saved and new IDs, overwrites the saved "FCM" registration ID, then builds an
 * MG registration bundle and starts the FCM_MG_REGISTRATION task. These are the same steps
 * FCMHandler.requestToken takes for a non-empty token.
 */
package com.samsung.android.rlc.receiver.fcm;

import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.samsung.android.rlc.receiver.handler.MgRegistrationHandler;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;

public class RmmFirebaseInstanceIdService extends FirebaseInstanceIdService{

    private final String TAG = RmmFirebaseInstanceIdService.class.getName();

    /**
     * Unlike requestToken, there is no empty check here. A null or empty token also overwrites the
     * saved ID and starts registration with FCM_MG_REGISTRATION.
     */
    @Override
    public void onTokenRefresh() {
        Log.d(TAG, "FCM Token refresh");
        String newToken = FirebaseInstanceId.getInstance().getToken();
        String oldToken = PreferencesUtil.getRegistrationID(getApplicationContext(), "FCM");
        Log.w(TAG, "[FCM]Saved Registration ID :" + oldToken);
        Log.w(TAG, "[FCM]New Registration ID :" + newToken);
        // The token is saved before the bundle is built, in the same order requestToken uses.
        PreferencesUtil.setRegistrationID(getApplicationContext(), newToken, "FCM");

        Bundle task = MgRegistrationHandler.makeMgRegistrationBundle(getApplicationContext(), "FCM");
        RmmTask.startTask(getApplicationContext(), task, RmmTask.FCM_MG_REGISTRATION);
    }
}
