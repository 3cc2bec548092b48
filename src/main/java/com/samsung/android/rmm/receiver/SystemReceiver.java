/*
 * Turns system broadcasts into queued background tasks on the same executor that RmmReceiver uses.
 * Boot completion queues both a notification restore and a client id check. A SIM change queues
 * the SIM dialog check, the emergency-state action queues a BlinkTask, and a replaced app package
 * queues only the client id check. Because the executor has one thread, tasks run one at a time in
 * the order they were queued.
 */
package com.samsung.android.rmm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.thread.BlinkTask;
import com.samsung.android.rmm.thread.MsgNotiTask;
import com.samsung.android.rmm.thread.PackageReplaceTask;
import com.samsung.android.rmm.thread.RmmThreadExecutor;
import com.samsung.android.rmm.thread.SimChangTask;

public final class SystemReceiver extends BroadcastReceiver {

    private static final String TAG = SystemReceiver.class.getName();

    private static final String BOOT_COMPLETE 			= "android.intent.action.BOOT_COMPLETED";
    private static final String SIM_CHANGE 				= "com.samsung.action.SIM_ICCID_CHANGED";
    private static final String EM_CHANGE				= "com.samsung.intent.action.EMERGENCY_STATE_CHANGED";
    private static final String MY_PACKAGE_REPLACE		= "android.intent.action.MY_PACKAGE_REPLACED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MsgNotiTask notiTask;
        PackageReplaceTask packageReplaceTask;
        BlinkTask blinkTask;
        SimChangTask simChangeTask;

        if (null == intent || null == intent.getAction()) {
            Log.w(TAG, "intent or intent.getAction() is null");
            return ;
        }

        Log.d(TAG, "intent:" + intent.getAction());
        String strAction = intent.getAction();

        // Both tasks go to one single-thread executor, so MsgNotiTask finishes restoring the saved
        // notification before PackageReplaceTask starts.
        if(strAction.equals(BOOT_COMPLETE)) {
            notiTask = new MsgNotiTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(notiTask);

            packageReplaceTask = new PackageReplaceTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(packageReplaceTask);
        }else if(strAction.equals(SIM_CHANGE)) {
            simChangeTask = new SimChangTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(simChangeTask);
        }else if(strAction.equals(EM_CHANGE)){
            blinkTask = new BlinkTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(blinkTask);
        }else if(strAction.equals(MY_PACKAGE_REPLACE)){
            packageReplaceTask = new PackageReplaceTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(packageReplaceTask);
        }
    }
}
