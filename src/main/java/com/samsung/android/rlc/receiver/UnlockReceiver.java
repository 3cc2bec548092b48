/*
 * Handles only the blink-unlock broadcast. The passcode extra is passed to RLCUtil.unlockBlink. If
 * the passcode was non-empty and the status is then "Normal", the receiver stops the blink for all
 * users and starts an UNLOCK_REPORT task. That task's bundle comes from UnlockReportHandler. Other
 * actions are ignored.
 */
package com.samsung.android.rlc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;

import com.samsung.android.rlc.receiver.handler.UnlockReportHandler;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.RLCUtil;

public class UnlockReceiver
extends BroadcastReceiver {
    private static final String TAG = UnlockReceiver.class.getName();
    private static final String INTENT_PERMISSION = "com.samsung.android.permission.RMM_INIT";
    private static final String RMM_BLINK_STOP = "com.samsung.android.rmm.blink_stop";
    public static final String RMM_UNLOCK_BLINK = "com.samsung.android.action.RMM_BLINK_UNLOCK";
    private static final String RMM_UNLOCK_BLINK_PASS = "passcode";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "intent or intent.getAction() is null");
            return;
        }
        if (RMM_UNLOCK_BLINK.equals(intent.getAction())) {
            Log.d(TAG, "RMM Blink Unlock received");
            try {
                // The extra may be null or empty, and it is passed to unlockBlink either way.
                String passcode = intent.getStringExtra("passcode");
                RLCUtil.getInstance(context).unlockBlink(passcode);
                // The status is read after unlockBlink, so the stop broadcast and report happen
                // only when that call leaves the status "Normal".
                if (!TextUtils.isEmpty(passcode) && "Normal".equals(RLCUtil.getInstance(context).getRLCStatus())) {
                    Log.d(TAG, "Start Unlock report");
                    Intent blinkStopIntent = new Intent("com.samsung.android.rmm.blink_stop");
                    blinkStopIntent.setPackage("com.samsung.android.rlc");
                    context.sendBroadcastAsUser(blinkStopIntent, UserHandle.ALL, "com.samsung.android.permission.RMM_INIT");
                    Bundle unlockReportBundle = UnlockReportHandler.makeUnlockReportBundle(context);
                    // UNLOCK_REPORT is the same type RetryReceiver starts for UNLOCK_REPORT_RETRY.
                    RmmTask.startTask(context, unlockReportBundle, RmmTask.UNLOCK_REPORT);
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, so neither the stop broadcast nor the
                // report is retried here.
                e.printStackTrace();
            }
        }
    }
}
