/*
 * Receives retry broadcasts and turns each recognised action into an RmmTask job of a matching
 * type. The intent's extras are forwarded as the task bundle, except for the two FCM registration
 * retries. Null intents, null actions and non-owner users are dropped before any dispatch. The
 * SECOND_CHECK_DEVICE and THIRD_CHECK_DEVICE actions form a staged device check: each cancels any
 * pending check-status retry alarm and records its stage in secure storage, the second stage may
 * arm the third, and both then broadcast an initialize request. An action matching none of the
 * branches falls through and does nothing.
 */
package com.samsung.android.rlc.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.MUMUtils;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;

public class RetryReceiver
extends BroadcastReceiver {
    private static final String TAG = RetryReceiver.class.getName();
    /**
     * Each ACTION_ constant is compared with equals in onReceive, while the two staged
     * check-device actions are compared as string literals there.
     */
    public static final String ACTION_COMPLETE_RETRY = "com.samsung.android.rlc.COMPLETE_RETRY";
    public static final String ACTION_CHECK_DEVICE_STATUS_RETRY = "com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY";
    public static final String ACTION_FCM_RETRY = "com.samsung.android.rlc.FCM_REGISTRATION_RETRY";
    public static final String ACTION_DELIVERY_REQUEST_RETRY = "com.samsung.android.rlc.DELIVERY_REQUEST_RETRY";
    public static final String ACTION_FCM_MG_REGISTRATION_REQUEST_RETRY = "com.samsung.android.rlc.FCM_MG_REGISTRATION_REQUEST_RETRY";
    public static final String ACTION_PREPARE_RETRY = "com.samsung.android.rlc.PREPARE_RETRY";
    public static final String ACTION_REPORT_RETRY = "com.samsung.android.rlc.REPORT_RETRY";
    public static final String ACTION_UNLOCK_REPORT_RETRY = "com.samsung.android.rlc.UNLOCK_REPORT_RETRY";
    public static final String ACTION_THEFT_PROTECTION_RETRY = "com.samsung.android.rlc.THEFT_PROTECTION_RETRY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch below calls getAction().equals, so a null action would throw
        // NullPointerException without this early return.
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "intent or intent.getAction() is null");
            return;
        }
        // Actions are handled only when MUMUtils.isOwner is true; for other users every action is
        // dropped here.
        if (!MUMUtils.isOwner(context)) {
            Log.w(TAG, "Action ignored because FMM just support in the case of master account");
            return;
        }
        Log.d(TAG, intent.getAction());
        if (intent.getAction().equals(ACTION_THEFT_PROTECTION_RETRY)) {
            Log.d(TAG, "ACTION_THEFT_PROTECTION_RETRY");
            // The retry intent's extras are passed on unchanged as the task bundle, as in most
            // branches below.
            RmmTask.startTask(context, intent.getExtras(), RmmTask.RLC_THEFT_PROTECTION_RELEASE);
        } else if (intent.getAction().equals(ACTION_FCM_RETRY) || intent.getAction().equals(ACTION_FCM_MG_REGISTRATION_REQUEST_RETRY)) {
            Log.d(TAG, "ACTION_FCM_RETRY");
            // Both registration retries map to FCM_PUSH_REG and drop the intent's extras.
            RmmTask.startTask(context, null, RmmTask.FCM_PUSH_REG);
        } else if (intent.getAction().equals(ACTION_CHECK_DEVICE_STATUS_RETRY)) {
            Log.d(TAG, "ACTION_CHECK_DEVICE_STATUS_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.INIT);
        } else if (intent.getAction().equals(ACTION_DELIVERY_REQUEST_RETRY)) {
            Log.d(TAG, "ACTION_DELIVERY_REQUEST_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.DELIVERY_REPORT);
        } else if (intent.getAction().equals(ACTION_PREPARE_RETRY)) {
            Log.d(TAG, "ACTION_PREPARE_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.RLC_PREPARE);
        } else if (intent.getAction().equals(ACTION_COMPLETE_RETRY)) {
            Log.d(TAG, "ACTION_COMPLETE_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.RLC_COMPLETE);
        } else if (intent.getAction().equals(ACTION_REPORT_RETRY)) {
            Log.d(TAG, "ACTION_REPORT_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.RLC_RESULT_REPORT);
        } else if (intent.getAction().equals(ACTION_UNLOCK_REPORT_RETRY)) {
            Log.d(TAG, "ACTION_UNLOCKREPORT_RETRY");
            RmmTask.startTask(context, intent.getExtras(), RmmTask.UNLOCK_REPORT);
        } else if (intent.getAction().equals("com.samsung.android.rlc.SECOND_CHECK_DEVICE") || intent.getAction().equals("com.samsung.android.rlc.THIRD_CHECK_DEVICE")) {
            try {
                String threeDay = PreferencesUtil.getString(context, "retryInterval1");
                String sevenDay = PreferencesUtil.getString(context, "retryInterval2");
                if (!TextUtils.isEmpty(threeDay)) {
                    Long.parseLong(threeDay);
                }
                // Defaults to SeventhDay (604800000 ms, seven days). A non-empty
                // retryInterval2 replaces it, and a non-numeric one throws into the catch below,
                // so nothing is scheduled or broadcast.
                long sevenDayMillis = Extra.RMMCheck.SeventhDay;
                if (!TextUtils.isEmpty(sevenDay)) {
                    sevenDayMillis = Long.parseLong(sevenDay);
                }
                // "alarm" is the literal name of the AlarmManager system service.
                AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
                Intent checkDeviceRetryIntent = new Intent("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY");
                // Action and package both count when PendingIntents are matched, so the cancel
                // below finds only an alarm whose intent carried these same values.
                checkDeviceRetryIntent.setPackage("com.samsung.android.rlc");
                // The same action and request code 0 make this match an earlier check-status retry
                // alarm, so cancel drops that alarm before the next stage is set.
                PendingIntent pendingCheckDevice = PendingIntent.getBroadcast(context, 0, checkDeviceRetryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingCheckDevice);
                if (intent.getAction().equals("com.samsung.android.rlc.SECOND_CHECK_DEVICE")) {
                    // Records in secure storage, under the key "2rd", that the second stage has
                    // run.
                    RLCUtil.getInstance(context).setStringInSecure("2rd", "Y");
                    Intent thirdCheckDevice = new Intent("com.samsung.android.rlc.THIRD_CHECK_DEVICE");
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so
                    // a repeated second stage replaces the earlier third-check alarm instead of
                    // adding another.
                    PendingIntent pendingThirdCheckDevice = PendingIntent.getBroadcast(context, 0, thirdCheckDevice, PendingIntent.FLAG_UPDATE_CURRENT);
                    long currentTime = System.currentTimeMillis();
                    // A missing or non-numeric stored boot time makes parseLong throw into the
                    // catch, so no alarm is set and no initialize broadcast is sent.
                    long bootTime = Long.parseLong(RLCUtil.getInstance(context).getStringInSecure("bootTime"));
                    // This is wall-clock time since the stored boot time; a wall-clock change
                    // shifts it.
                    long elapsedTime = currentTime - bootTime;
                    // the third check is due once retryInterval2 has passed since the stored boot time
                    long thirdCheckDeviceAlarmTime = sevenDayMillis - elapsedTime;
                    if (thirdCheckDeviceAlarmTime > 0L) {
                        Log.d(TAG, "Set third check alarm");
                        // With ELAPSED_REALTIME the delay is added to time since boot and the
                        // alarm does not wake the device. Example: with seven days allowed and
                        // two elapsed, it fires 432000000 ms (five days) from now.
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, thirdCheckDeviceAlarmTime + SystemClock.elapsedRealtime(), pendingThirdCheckDevice);
                    } else {
                        // When the window has already passed, no third alarm is set, but the
                        // initialize broadcast below still goes out.
                        Log.d(TAG, "Time expired");
                    }
                } else {
                    // The third stage only records its flag and sets no further alarm, which ends
                    // the staged checks.
                    RLCUtil.getInstance(context).setStringInSecure("3rd", "Y");
                }
                Intent initialize = new Intent("com.samsung.android.rmm.initialize");
                Bundle bundle = new Bundle();
                bundle.putString("oprtType", "4");
                initialize.putExtras(bundle);
                initialize.setPackage("com.samsung.android.rlc");
                // The package limits delivery to this app, and the permission argument delivers
                // only to receivers that hold RMM_INIT.
                context.sendBroadcast(initialize, "com.samsung.android.permission.RMM_INIT");
            } catch (Exception e) {
                Log.d(TAG, "Exception : " + e.toString());
            }
        }
    }
}
