package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;

/**
 * Ends the service on this phone: after it RmmTask runs only clear and registration-receiver
 * tasks. clearOp false (not supported or completed) keeps the RLC ID; clearOp true also drops the
 * RLC ID and the MG registration.
 */
public class RlcClearHandler {
    private final static String TAG = RlcClearHandler.class.getName();

    public static void run(Context context, Intent intent) {
        boolean clearOp = intent.getBooleanExtra("clearOp", true);
        Log.d(TAG, "RlcClearHandler run, clearOp : " + clearOp);

        try {
            PreferencesUtil.setRlcClear(context, true);

            if (clearOp) {
                Log.d(TAG, "clear RLC ID and MG registration");
                RLCUtil.getInstance(context).setRLCID("");
                PreferencesUtil.unmarkMGRegistered(context, Extra.PushInfo.PUSH_TYPE_FCM);
            } else {
                Log.d(TAG, "not supported device, RLC ID kept");
                RLCUtil.getInstance(context).setRegiStatus(RLCUtil.NOT_SUPPORTED);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
