package com.samsung.android.rlc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;

/**
 * Receives the initialize broadcast (com.samsung.android.rmm.initialize, sent with RMM_INIT) and
 * hands it to RmmTask as RLC_CLEAR with clearOp true and the intent's extras: the phone is reset
 * and checked again, even once cleared.
 */
public class InitializeReceiver
extends BroadcastReceiver {
    private static final String TAG = InitializeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Extra.RMMCheck.INTENT_INIT_DVC.equals(intent.getAction())) {
            Log.w(TAG, "intent or intent.getAction() is not initialize");
            return;
        }
        Log.d(TAG, "Initialize received");
        // Set on the received intent before its extras are copied, so RmmTask gets clearOp true
        // and RlcClearHandler resets the phone instead of ending the service.
        intent.putExtra("clearOp", true);
        RmmTask.startTask(context, intent.getExtras(), RmmTask.RLC_CLEAR);
    }
}
