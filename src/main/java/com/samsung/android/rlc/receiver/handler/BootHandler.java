/*
 * Makes the app's boot-time decisions about which RmmTask work to queue. init stops early if the
 * context is null, if vold properties report an encryption or decryption stage, or if RMM is not
 * enabled. Otherwise it restores lock or blink state from the stored RLC status. It then either
 * sends a one-time initialize broadcast when no factoryReset flag is stored, or runs the initial
 * check, the pending unlock report and the MG registration steps. checkMGRegistrationStatus
 * chooses between push registration and MG registration for the FCM channel.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.DeviceUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;

public class BootHandler {
    private static final String TAG = BootHandler.class.getName();

    public static void init(final Context context) {
        // isEncryptMode is checked together with the null context, so nothing else runs during a
        // storage encryption or decryption stage.
        if (context == null || isEncryptMode()) {
            Log.e(TAG, "[BootHandler] - Context is invalid");
            return;
        }

        RmmTask.getInstance(context);
        if(!RmmTask.checkRmmEnable(context))
        {
            Log.e(TAG, "[BootHandler] - RMM not support this device");
            return;
        }

        // cscEnable is only read and logged; it does not affect any branch below.
        boolean cscEnable = SemCscFeature.getInstance().getBoolean("CscFeature_Common_SupportRmm");
        Log.d(TAG, "cscEnable : " + cscEnable);

        String regiStatus = RLCUtil.getInstance(context).getRLCStatus();
        // Any non-empty RLC status, Locked, Blink or another value, turns FCM auto-init on; with
        // an empty status the setting is left unchanged.
        if(!TextUtils.isEmpty(regiStatus)) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }

        if ("Locked".equals(regiStatus)) {
            Log.d(TAG, "RLC Status is lock. call wake api");
            RLCUtil.getInstance(context).bindToLockListener();
        }

        if ("Blink".equals(regiStatus)) {
            Log.d(TAG, "RLC Status is blink. call wake client");

            // The blink state is rebuilt from values kept in secure storage and broadcast to this
            // package's receivers for all users.
            Intent intent = new Intent("com.samsung.android.rmm.blink");
            intent.putExtra("blinkMsg", RLCUtil.getInstance(context).getStringInSecure("blinkMsg"));
            intent.putExtra("reqTel", RLCUtil.getInstance(context).getStringInSecure("blinkTel"));
            intent.putExtra("requestor", RLCUtil.getInstance(context).getStringInSecure("blinkReq"));
            intent.putExtra("interval", RLCUtil.getInstance(context).getStringInSecure("blinkInt"));
            intent.putExtra("status", RLCUtil.getInstance(context).getRLCStatus());
            intent.setPackage("com.samsung.android.rlc");
            context.sendBroadcastAsUser(intent, UserHandle.ALL);
        }

        String rlcid = RLCUtil.getInstance(context).getRLCID() ;

        Log.d(TAG, "[BootHandler] - RLCID :" + rlcid + ", RLCStatus :" + regiStatus);

        String unlockReportStatus = PreferencesUtil.getString(context, "unlock_report");
        /* Factory restore handling */
        if (TextUtils.isEmpty(PreferencesUtil.getString(context, "factoryReset")) && !"Blink".equals(regiStatus) && !"Locked".equals(regiStatus)) {
            // This runs only when no factoryReset flag is stored and the device is neither Locked
            // nor Blink; writing "N" makes the flag non-empty, so later boots take the else
            // branch.
            Log.d(TAG, "Factory reset");
            PreferencesUtil.setString(context, "factoryReset", "N");
            Intent intent = new Intent("com.samsung.android.rmm.initialize");
            Bundle bundle = new Bundle();
            bundle.putString("oprtType", "3");
            intent.putExtras(bundle);
            intent.setPackage("com.samsung.android.rlc");
            // Only receivers holding the RMM_INIT permission get this broadcast.
            context.sendBroadcast(intent, "com.samsung.android.permission.RMM_INIT");
        } else {
            // Without an RLC ID, the initial check task runs instead of the rest of boot until the
            // callcheckapi preference is "Y"; that flag is not set in this method.
            if (rlcid == null || "".equals(rlcid)) {
                if(! "Y".equals(PreferencesUtil.getString(context, "callcheckapi")))
                {
                    Bundle rcb = CheckRegistrationHandler.makeCheckBundle(context);
                    RmmTask.startTask(context, rcb, RmmTask.CHECK_INIT_STATUS);

                    Log.d(TAG, "[BootHandler] - will start rlc check device");
                    return;
                }
            }

            // Returns when getRegiStatus reports NOT_SUPPORTED, so neither the unlock report nor
            // the MG registration check runs.
            if (RLCUtil.getInstance(context).getRegiStatus() == RLCUtil.NOT_SUPPORTED) {
                Log.d(TAG, "[BootHandler] - RLC Status is COMPLETED ");
                return;
            }

            // A stored "Y" under unlock_report queues the unlock report task with no bundle before
            // the MG check runs.
            if (null != unlockReportStatus && "Y".equals(unlockReportStatus)) {
                Log.d(TAG, "[BootHandler] - There is unfinished unlock report");
                RmmTask.startTask(context, null, RmmTask.UNLOCK_REPORT);
            }

            // Reached by every path through the else branch that did not return earlier.
            checkMGRegistrationStatus(context);
        }
    }

    /**
     * There are three outcomes. If registered with a changed version, FCM_PUSH_REG runs. If not
     * registered and no token is saved, FCM_PUSH_REG runs. If not registered but a token is saved, MG
     * registration (FCM_MG_REGISTRATION) runs.
     */
    public static void checkMGRegistrationStatus(Context context)
    {
        if (PreferencesUtil.isMGRegistered(context, "FCM")) {
            Log.d(TAG, "[BootHandler] - MG registered : FCM");
            // When the device is registered and the version has not changed, nothing is queued.
            if (DeviceUtil.versionChanged(context)) {
                Log.i(TAG, "[BootHandler] - PUSH registration (FCM)");
                RmmTask.startTask(context, null, RmmTask.FCM_PUSH_REG);
            }
        }
        else {
            Log.w(TAG, "[BootHandler] - MG is not registered : FCM");

            if(TextUtils.isEmpty(PreferencesUtil.getRegistrationID(context, "FCM"))) {
                Log.d(TAG, "[BootHandler] - request registration : FCM");
                RmmTask.startTask(context, null, RmmTask.FCM_PUSH_REG);
            }
            else{
                Log.d(TAG, "[BootHandler] - dispatchMGRegistration");
                Bundle task = MgRegistrationHandler.makeMgRegistrationBundle(context, "FCM");
                RmmTask.startTask(context, task, RmmTask.FCM_MG_REGISTRATION);
            }
        }
    }

    private static boolean isEncryptMode() {
        // Returns true if any one of three checks holds: vold.encrypt_progress is non-empty, or
        // vold.decrypt holds either of the two listed values.
        if ((SemSystemProperties.get("vold.encrypt_progress")).length() != 0 || "1".equals(SemSystemProperties.get("vold.decrypt"))
                || "trigger_restart_min_framework".equals(SemSystemProperties.get("vold.decrypt"))) {
            return true;
        } else {
            return false;
        }
    }
}
