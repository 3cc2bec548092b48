package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.receiver.RetryReceiver;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;

/**
 * clearOp false (not supported or completed) ends the service on this phone and keeps the RLC ID:
 * after it RmmTask runs only clear and registration-receiver tasks. clearOp true (initialize)
 * resets the phone for a new check: RLC ID, MG registration and backoffs dropped, then INIT.
 */
public class RlcClearHandler {
    private final static String TAG = RlcClearHandler.class.getName();

    public static void run(Context context, Intent intent) {
        // A missing extra counts as true, that is, a reset.
        boolean clearOp = intent.getBooleanExtra("clearOp", true);
        Log.d(TAG, "RlcClearHandler run, clearOp : " + clearOp);

        try {
            // Stored first, so a reset lifts the not-supported restriction before INIT is queued.
            PreferencesUtil.setRlcClear(context, !clearOp);

            if (clearOp) {
                Log.d(TAG, "clear RLC ID and MG registration, check again");
                // An empty string rather than null, because setStringInSecure removes the key for
                // null.
                RLCUtil.getInstance(context).setRLCID("");
                PreferencesUtil.unmarkMGRegistered(context, Extra.PushInfo.PUSH_TYPE_FCM);
                PreferencesUtil.clearRegistrationID(context, Extra.PushInfo.PUSH_TYPE_FCM);
                PreferencesUtil.setString(context, PreferencesUtil.CALL_CHECK_API, "");
                PreferencesUtil.clearCheckBackoff(context);
                PreferencesUtil.clearFCMBackoff(context);
                PreferencesUtil.clearDeliveryBackoff(context);
                // Cancelled so a pending check-device retry does not run beside the INIT queued
                // below.
                PushUtil.retryCancel(context, new Intent(RetryReceiver.ACTION_CHECK_DEVICE_STATUS_RETRY).setPackage("com.samsung.android.rlc"));
                RmmTask.startTask(context, null, RmmTask.INIT);
            } else {
                Log.d(TAG, "not supported device, RLC ID kept");
                // Only the registration status changes here; the RLC ID, the MG registration and
                // the backoffs are kept.
                RLCUtil.getInstance(context).setRegiStatus(RLCUtil.NOT_SUPPORTED);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
