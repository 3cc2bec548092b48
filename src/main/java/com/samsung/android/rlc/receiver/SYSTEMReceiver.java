/*
 * Reacts to three system broadcasts: boot completed, wall-clock time set, and user switched. On
 * boot it starts the theft-protection release and INIT tasks and stores the boot time. If the
 * "1stCheck" preference is "Y", it also arms the check alarm through RMMSupportCheck. After a
 * clock change it makes sure a boot_time value exists and has RMMSupportCheck adjust its stored
 * times. After a user switch it either resends the blink broadcast, rebuilt from secure storage,
 * or broadcasts a blink stop to all users.
 */
package com.samsung.android.rlc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;

import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.util.RMMSupportCheck;

import java.util.Arrays;

public class SYSTEMReceiver
extends BroadcastReceiver {
    private static final String TAG = SYSTEMReceiver.class.getName();
    private static final String INTENT_PERMISSION = "com.samsung.android.permission.RMM_INIT";
    private static final String RMM_BLINK_STOP = "com.samsung.android.rmm.blink_stop";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.w(TAG, "intent or intent.getAction() is null");
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, "[onReceive] " + action);
        // Both values are read before the action is matched, for every action, but only the boot
        // branch logs the push type list.
        String[] arrtype = PushUtil.getPushTypeList(context);
        String firstCheck = PreferencesUtil.getString(context, "1stCheck");
        Log.i(TAG, "[onReceive] First Check : " + firstCheck);
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            Log.d(TAG, "ACTION_BOOTUP - Version: " + PushUtil.getRLCClientVersionName(context));
            Log.d(TAG, "ACTION_BOOTUP - Push type: " + Arrays.toString(arrtype));
            RmmTask.startTask(context, null, RmmTask.RLC_THEFT_PROTECTION_RELEASE);
            // Boot time in wall-clock milliseconds is now minus the time since boot; for example,
            // now at 1,000,000,000 with elapsedRealtime at 200,000 gives 999,800,000.
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            PreferencesUtil.setString(context, "boot_time", String.valueOf(bootTime));
            RmmTask.startTask(context, null, RmmTask.INIT);
            // The check alarm is re-armed after boot only once the first-check flag is "Y";
            // otherwise none is set here.
            if (!TextUtils.isEmpty(firstCheck) && "Y".equals(firstCheck)) {
                RMMSupportCheck.setCheckAlarm(context);
            }
        } else if ("android.intent.action.TIME_SET".equals(action)) {
            try {
                String bootTimeString = PreferencesUtil.getString(context, "boot_time");
                // If no boot time is stored yet, the current time is stored in its place, so the
                // key always has a value after a clock change.
                if (TextUtils.isEmpty(bootTimeString)) {
                    long currentTime = System.currentTimeMillis();
                    PreferencesUtil.setString(context, "boot_time", String.valueOf(currentTime));
                }
                // Retry times are adjusted on every clock change, but the check time and check
                // alarm only when the first-check flag is "Y".
                RMMSupportCheck.setRetryChangedTime(context);
                if (!TextUtils.isEmpty(firstCheck) && "Y".equals(firstCheck)) {
                    RMMSupportCheck.setChangedTime(context);
                    RMMSupportCheck.setCheckAlarm(context);
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception : " + e.toString());
            }
        } else if ("android.intent.action.USER_SWITCHED".equals(action)) {
            try {
                // The current blink state is re-announced when the user changes, so the new user
                // either sees the blink with its stored message, phone, requestor and interval, or
                // gets it stopped.
                if ("Blink".equals(RLCUtil.getInstance(context).getRLCStatus())) {
                    Log.d(TAG, "RLC Status is blink. call wake client");
                    Intent blinkWakeUpIntent = new Intent("com.samsung.android.rmm.blink");
                    blinkWakeUpIntent.putExtra("blinkMsg", RLCUtil.getInstance(context).getStringInSecure("blinkMsg"));
                    blinkWakeUpIntent.putExtra("reqTel", RLCUtil.getInstance(context).getStringInSecure("blinkTel"));
                    blinkWakeUpIntent.putExtra("requestor", RLCUtil.getInstance(context).getStringInSecure("blinkReq"));
                    blinkWakeUpIntent.putExtra("interval", RLCUtil.getInstance(context).getStringInSecure("blinkInt"));
                    blinkWakeUpIntent.putExtra("status", RLCUtil.getInstance(context).getRLCStatus());
                    blinkWakeUpIntent.setPackage("com.samsung.android.rlc");
                    // The broadcast goes to all users but is limited to this package.
                    context.sendBroadcastAsUser(blinkWakeUpIntent, UserHandle.ALL);
                } else {
                    Intent blinkStopIntent = new Intent("com.samsung.android.rmm.blink_stop");
                    // This intent has no package set; the permission argument limits delivery to
                    // receivers holding RMM_INIT.
                    context.sendBroadcastAsUser(blinkStopIntent, UserHandle.ALL, "com.samsung.android.permission.RMM_INIT");
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception : " + e.toString());
            }
        }
    }
}
