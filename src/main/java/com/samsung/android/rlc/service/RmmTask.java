/*
 * Runs RMM work off the caller's thread. startTask checks checkRmmEnable for every type except
 * BOOT and INIT, packs the type and extras into an Intent, and hands it to the queue of a single
 * process-wide RmmTask. One worker thread takes those intents, and handleIntent sends each to a
 * handler class chosen by its "type" extra. The worker exits after ten idle seconds, and add()
 * starts a fresh one on demand. checkRmmEnable also writes state as it runs, and a separate pair
 * of static methods registers and unregisters a connectivity receiver, at most once per 20 hours.
 */
package com.samsung.android.rlc.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.os.SystemClock;
import android.text.TextUtils;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.rlc.receiver.ConnectivityReceiver;
import com.samsung.android.rlc.receiver.fcm.FCMHandler;
import com.samsung.android.rlc.receiver.handler.BootHandler;
import com.samsung.android.rlc.receiver.handler.CheckRegistrationHandler;
import com.samsung.android.rlc.receiver.handler.CompleteHandler;
import com.samsung.android.rlc.receiver.handler.DeliveryReportHandler;
import com.samsung.android.rlc.receiver.handler.MgRegistrationHandler;
import com.samsung.android.rlc.receiver.handler.PrepareHandler;
import com.samsung.android.rlc.receiver.handler.ReportHandler;
import com.samsung.android.rlc.receiver.handler.RlcClearHandler;
import com.samsung.android.rlc.receiver.handler.TheftProtectionHandler;
import com.samsung.android.rlc.receiver.handler.UnlockReportHandler;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RmmTask {

    static final String TAG = RmmTask.class.getName();

    /**
     * Key looked up in SemCscFeature. When it reads true, checkRmmEnable copies it into secure
     * storage as "cscEnable".
     */
    private static final String CscFeature_RMM_EnableCode = "CscFeature_Common_SupportRmm";
    /**
     * Values of the "type" extra. They are shared by startTask, getOperationName and the switch in
     * handleIntent, so a new type needs an entry in all three.
     */
    public static final int UNKNOWN             = -1;
    public static final int BOOT                = 0;
    public static final int INIT                = 1;
    public static final int DELIVERY_REPORT     = 2;
    public static final int FCM_PUSH_REG        = 3;
    public static final int FCM_MG_REGISTRATION = 5;
    public static final int CHECK_INIT_STATUS   = 7;
    public static final int UNLOCK_REPORT       = 8;
    public static final int RLC_PREPARE         = 9;
    public static final int RLC_COMPLETE        = 10;
    public static final int RLC_RESULT_REPORT   = 11;
    public static final int RLC_NOT_SUPPORT     = 12;
    public static final int RLC_CLEAR           = 13;
    public static final int RLC_REG_RCV         = 14;
    public static final int RLC_THEFT_PROTECTION_RELEASE = 15;

    /**
     * The singleton, created lazily by getInstance. The Context passed on the first call is the
     * one every later task uses.
     */
    private static RmmTask       rmmTask = null;
    private static ConnectivityReceiver connReceiver = null;
    /**
     * Wall-clock millis of the last receiver registration. -1 means none yet in this process.
     */
    private static long connRegTime = -1;
    private RmmTaskQueue  queue = null;
    private Context       mContext;

    /**
     * Pairs the blocking queue with the worker that drains it. The worker reference is guarded by
     * this object's monitor, shared by add() and the worker's idle exit.
     */
    public class RmmTaskQueue {
        private BlockingQueue<RmmTaskObject> queue = null;
        private RmmTaskThread thread = null;

        /**
         * Also sets the outer mContext, which handleIntent passes to every handler.
         */
        public RmmTaskQueue(Context context, BlockingQueue<RmmTaskObject> queue) {
            try {
                this.queue = queue;
                mContext = context;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public synchronized void add (RmmTaskObject item) {
            // The worker exits after 10 idle seconds, so no thread here is normal. A new one
            // is started before the item is enqueued.
            if (thread == null || !thread.isAlive()) {
                Log.d(TAG, "[RmmTask] Thread is null");
                thread = new RmmTaskThread();
                thread.start();
            }

            try {
                queue.put(item);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "[RmmTask] queue size : " + queue.size());
        }

        public class RmmTaskThread extends Thread {
            private boolean mQuit = false;

            public RmmTaskThread() {
            }

            /**
             * Sets mQuit and interrupts the worker. run() never reads mQuit.
             */
            public void quit() {
                mQuit = true;
                if (isAlive()) {
                    interrupt();
                }
            }

            @Override
            public void run() {
                RmmTaskObject obj = null;
                while (true) {
                    try {
                        Log.d(TAG, "[RmmTaskQueue] take");
                        // The worker thread ends when no task arrives within 10 seconds
                        obj = queue.poll(10, TimeUnit.SECONDS);
                        if (obj == null) {
                            // Holding add()'s lock, a task put in after the poll timed out is
                            // still taken; otherwise thread is let go, so add() starts a new worker.
                            synchronized (RmmTaskQueue.this) {
                                if (!queue.isEmpty()) {
                                    continue;
                                }
                                thread = null;
                            }
                            Log.d(TAG, "[RmmTaskQueue] destroyed by Timer");
                            break;
                        } else {
                            handleIntent(obj.intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "[RmmTaskQueue] Exception : " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Queue entry wrapping the Intent built by startTask.
     */
    private static class RmmTaskObject implements Comparable {
        public Intent intent;

        RmmTaskObject(Intent intent) {
            this.intent = intent;
        }

        /**
         * Every entry compares equal to every other, so the PriorityBlockingQueue sets no order
         * among tasks.
         */
        @Override
        public int compareTo(Object another) {
            return 0;
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two queues and two workers.
     */
    public synchronized static RmmTask getInstance(Context context) {
        if (rmmTask == null) {
            rmmTask = new RmmTask(context);
        }
        return rmmTask;
    }

    public RmmTask(Context context) {
        Log.d(TAG, "RmmTask created");
        queue = new RmmTaskQueue(context, new PriorityBlockingQueue<RmmTaskObject>());
        mContext = context;
    }

    /**
     * Turns a type into a name for logs. Values with no constant, such as 4 or 6, and UNKNOWN
     * itself all give "UNKNOWN".
     */
    private static String getOperationName(int type) {
        String name = "UNKNOWN";

        if (type == BOOT) {
            name = "BOOT";
        } else if (type == INIT) {
            name = "INIT";
        } else if (type == DELIVERY_REPORT) {
            name = "DELIVERY_REPORT";
        } else if (type == FCM_PUSH_REG) {
            name = "FCM_PUSH_REG";
        } else if (type == FCM_MG_REGISTRATION) {
            name = "FCM_MG_REGISTRATION";
        } else if (type == CHECK_INIT_STATUS) {
            name = "CHECK_INIT_STATUS";
        } else if (type == UNLOCK_REPORT) {
            name = "UNLOCK_REPORT";
        } else if (type == RLC_NOT_SUPPORT) {
            name = "RLC_NOT_SUPPORT";
        } else if (type == RLC_RESULT_REPORT) {
            name = "RLC_RESULT_REPORT";
        } else if (type == RLC_COMPLETE) {
            name = "RLC_COMPLETE";
        } else if (type == RLC_PREPARE) {
            name = "RLC_PREPARE";
        } else if (type == RLC_CLEAR) {
            name = "RLC_CREAR";
        } else if (type == RLC_REG_RCV) {
            name = "RLC_REGISTRATION_RECEIVER";
        } else if (type == RLC_THEFT_PROTECTION_RELEASE) {
            name = "RLC_THEFT_PROTECTION_RELEASE";
        }

        return name;
    }

    /**
     * Runs on the worker thread, one task at a time, so handlers never overlap with each other.
     */
    private void handleIntent(Intent intent) {
        int type = intent.getIntExtra("type", UNKNOWN);

        // Once the clear flag is set in preferences, only RLC_REG_RCV and RLC_CLEAR get past this
        // point. Every other queued task is dropped.
        if (type != RLC_REG_RCV && type != RLC_CLEAR && PreferencesUtil.isRlcClear(mContext)) {
            Log.d(TAG, "RLC Cleared !!! ");
            return;
        }

        Log.d(TAG,"onHandleIntent : " + getOperationName(type));
        switch (type) {
            case BOOT:
            case INIT:
                BootHandler.init(mContext);
                break;
            case DELIVERY_REPORT:
                DeliveryReportHandler.run(mContext, intent);
                break;
            case FCM_PUSH_REG:
                FCMHandler.requestToken(mContext);
                break;
            case FCM_MG_REGISTRATION:
                MgRegistrationHandler.run(mContext, intent);
                break;
            case CHECK_INIT_STATUS:
                CheckRegistrationHandler.run(mContext, intent);
                break;
            case UNLOCK_REPORT:
                UnlockReportHandler.run(mContext, intent);
                break;
            case RLC_PREPARE:
                // Chains three steps. PrepareHandler's result feeds CompleteHandler, whose result
                // feeds ReportHandler.
                if(ReportHandler.run(mContext, CompleteHandler.run(mContext, PrepareHandler.run(mContext, intent)))) {
                    // If the report succeeded and the status is now "Completed", a clear is queued
                    // with clearOp false. That task goes through startTask, so checkRmmEnable runs
                    // again before it is queued.
                    if ("Completed".equals(RLCUtil.getInstance(mContext).getRLCStatus())) {
                        Bundle b = new Bundle();
                        b.putBoolean("clearOp", false);
                        startTask(mContext, b, RLC_NOT_SUPPORT);
                    }
                }
                break;
            // RLC_COMPLETE and RLC_REG_RCV get no handler here. Only the log line above runs for
            // them.
            case RLC_COMPLETE:
                break;
            case RLC_RESULT_REPORT:
                ReportHandler.run(mContext, intent.getExtras());
                break;
            case RLC_NOT_SUPPORT:
            case RLC_CLEAR:
                RlcClearHandler.run(mContext, intent);
                break;
            case RLC_THEFT_PROTECTION_RELEASE:
                 TheftProtectionHandler.run(mContext, TheftProtectionHandler.makeTheftBundle(mContext));
                break;
        }
    }

    /**
     * Returns true only if the device passes every gate below. Even when it fails a later gate, it
     * may already have written cscEnable, theftptc or bootTime; boot_time is written only on
     * success.
     */
    public static boolean checkRmmEnable(Context context) {
        String ret = android.os.SemSystemProperties.get("ro.csc.sales_code");
        String propSystemEnable = android.os.SemSystemProperties.get("ro.security.vaultkeeper.feature");
        Log.d(TAG, "CSC : " + ret + " , Rmm prop : " + propSystemEnable + ", VaultKeeper : " + propSystemEnable);

        // Hard gate. Unless the vaultkeeper property reads exactly "1", no other source can enable
        // the service.
        if(!"1".equals(propSystemEnable)) {
            Log.d(TAG, "Vaultkeeper Setting value is false");

            return false;
        }

        String propDebugEnable = PushUtil.getRlcDebugProp(context, "rlc.cscFeature");
        boolean CscFeature_RMM_EnableValue = SemCscFeature.getInstance().getBoolean(CscFeature_RMM_EnableCode);

        // Saving the flag in secure storage keeps the service enabled on later calls even if the
        // CSC feature later reads false.
        if(CscFeature_RMM_EnableValue) {
            RLCUtil.getInstance(context).setStringInSecure("cscEnable", String.valueOf(CscFeature_RMM_EnableValue));
        }

        String cscEnableFromSecure = RLCUtil.getInstance(context).getStringInSecure("cscEnable");

        Log.d(TAG, "CscFeature_RMM_EnableCode : " + CscFeature_RMM_EnableValue + " ," + propDebugEnable + " ," + cscEnableFromSecure);
        // Passes if any one of four sources says enabled: secure cscEnable "true", the CSC
        // feature, the debug property "true", or RLCUtil.isRMMEnable().
        if ((TextUtils.isEmpty(cscEnableFromSecure) || !Boolean.valueOf(cscEnableFromSecure))
            && !CscFeature_RMM_EnableValue
            && !"true".equals(propDebugEnable)
            && !RLCUtil.getInstance(context).isRMMEnable()) {

            Log.d(TAG, "This device not support rmm service");
            return false;
        }

        String status = RLCUtil.getInstance(context).getRLCStatus();
        try {
            String thirdParty = RLCUtil.getInstance(context).getStringInSecure("3rd");
            int regiStatus = RLCUtil.getInstance(context).getRegiStatus();

            // A device already marked third-party "Y" with a NOT_SUPPORTED registration is turned
            // away each time.
            if (!TextUtils.isEmpty(thirdParty) && thirdParty.equals("Y") && regiStatus == RLCUtil.NOT_SUPPORTED) {
                Log.d(TAG, "This device already checked");
                return false;
            }

            String RLCClientVersion = PushUtil.getRLCClientVersionName(context);
            // The version check compares strings lexicographically. For example, "2.1.05" passes
            // and "1.9.99" fails against "2.0.00".
            if ((status.equals("Completed") || status.equals("Prenormal") || TextUtils.isEmpty(status)) && (!TextUtils.isEmpty(RLCClientVersion)) && (RLCClientVersion.compareTo("2.0.00") >= 0)) {
                String factoryReset = PreferencesUtil.getString(context, "factoryReset");
                // The theftptc marker is set only when no factoryReset preference exists and the
                // status is "Prenormal".
                if (TextUtils.isEmpty(factoryReset)) {
                    Log.d(TAG, "Theft protection support device");
                    if("Prenormal".equals(RLCUtil.getInstance(context).getRLCStatus())) {
                        Log.d(TAG, "Device Status is prenormal");
                        PreferencesUtil.setString(context, "theftptc", "Y");
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception : " + e.toString());
            e.printStackTrace();
        }

        // Written once, the first time this point is reached. Later calls keep the original value.
        String bootTime = RLCUtil.getInstance(context).getStringInSecure("bootTime");
        if (TextUtils.isEmpty(bootTime)) {
            String bootTime_local = String.valueOf(System.currentTimeMillis());
            Log.d(TAG, "There is no boot Time : " + bootTime_local);
            RLCUtil.getInstance(context).setStringInSecure("bootTime", bootTime_local);
        }

        try {
            // A false result or a thrown exception from the RMM function check both disable the
            // service.
            if (!RLCUtil.getInstance(context).checkRMMFunctions()) {
                Log.d(TAG, "Error in RMM Function");
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception in RMMManager : " + e.toString());
            return false;
        }

        //Force update boot time
        String bootTime_local = String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        // Wall-clock time of the current boot. For example, now=1,000,000 ms with 300,000 ms
        // uptime stores 700,000, and it is rewritten on each successful check.
        PreferencesUtil.setString(context, "boot_time", bootTime_local);

        return true;
    }

    /**
     * BOOT and INIT skip the enable check, so they are queued even on devices that fail it. A null
     * context or the UNKNOWN type queues nothing, but checkRmmEnable still runs for UNKNOWN.
     */
    public static void startTask(Context context, Bundle bundle, int type) {
        if ((type != INIT) && (type != BOOT)) {
            if (!checkRmmEnable(context)) {
                Log.d(TAG, "Ignore this task");
                return;
            }
        }

        if ((context != null) && (type != UNKNOWN)) {
            Intent intent = new Intent();
            // The bundle is merged after "type" is set, so a "type" key in the bundle replaces the
            // requested type.
            intent.putExtra("type", type);

            if(bundle != null) {
                intent.putExtras(bundle);
            }

            Log.d(TAG, "startTask : " + getOperationName(type));
            // When this runs on the worker itself, as in the RLC_PREPARE path, add() finds the
            // thread alive and only enqueues.
            RmmTask.getInstance(context).queue.add(new RmmTaskObject(intent));
        }
    }

    public static void regConnReceiver(Context context) {
        Log.d(TAG,  "Register Connectivity Receiver");

        try {
            // 20 * 3600 * 1000 = 72,000,000 ms, or 20 hours, which fits in an int. The first call,
            // or one more than 20 hours after the last, records the time and registers.
            if (connRegTime == -1 || (System.currentTimeMillis() - connRegTime) > 20 * 3600 * 1000) {
                connRegTime = System.currentTimeMillis();
            } else {
                // A call within 20 hours returns here without registering. At exactly 72,000,000
                // ms neither test holds, so it registers without updating connRegTime.
                if (System.currentTimeMillis() - connRegTime < 20 * 3600 * 1000) {
                    Log.d(TAG, "Previous register time is small then max back off");
                    return;
                }
            }
            // Each registration makes a new receiver and replaces the stored reference.
            // unregConnReceiver can only remove the one stored last.
            connReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connReceiver, intentFilter);
        } catch(Exception e) {
            Log.d(TAG, "Exception : " + e.toString());
        }
    }

    public static void unregConnReceiver(Context context) {
        Log.d(TAG, "Unregister Connectivity Receiver");

        try {
            // Nulling the field after removal makes a second call a no-op. A failure from
            // unregisterReceiver is only logged.
            if(connReceiver != null) {
                context.unregisterReceiver(connReceiver);
                connReceiver = null;
            }
        } catch(Exception e) {
            Log.d(TAG, "Exception : " + e.toString());
        }
    }
}
