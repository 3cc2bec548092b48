/*
 * Schedules and cancels retry alarms, builds server URLs, and looks up storage paths and the
 * client version. retryBackoff is the core: it records when a retry series first started and
 * checks whether more than 365 calendar days have passed. It then picks the broadcast action and
 * backoff key for the retry type and sets an exact alarm after the stored delay. Finally it
 * doubles the delay up to a cap and saves it through PreferencesUtil for the next call. The URL
 * helpers take hosts from an optional property file that is read only on debuggable builds, and
 * otherwise fall back to a fixed default host.
 */
package com.samsung.android.rlc.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.service.RmmTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class PushUtil {

    public static final String TAG = PushUtil.class.getName();
    public static final String RET_TYPE = "retType";
    public static String messageId;

    /**
     * Retry type codes passed to retryBackoff. Each code selects a broadcast action and a backoff
     * key, and it also forms the "retry_<code>" key that holds the start time of the series.
     */
    public static final int RETRY_FCM = 11;
    public static final int RETRY_FCM_MG = 13;
    public static final int RETRY_CHECK_DVC = 14;
    public static final int RETRY_RESULT_REPORT = 15;
    public static final int RETRY_DELIVERY_REPORT = 16;
    public static final int RETRY_UNLOCK_REPORT = 17;
    public static final int RETRY_THEFT_REPORT = 18;

    /**
     * Number of calendar days a retry series may run before retryBackoff treats it as expired.
     */
    public static final int maxDate = 365;



    /**
     * True on API 16 and later; getPrimaryStoragePath checks it before choosing where to get the
     * path.
     */
    private static final boolean SUPPORT_STORAGE_MANAGER = Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT;



    /**
     * Builds a PendingIntent with request code 0 and the same flag that retryBackoff uses.
     * AlarmManager.cancel then removes only an alarm whose intent matches under
     * Intent.filterEquals: action, data, type, package, component and categories, with extras
     * ignored. The caller must therefore pass the same action and package that were used when
     * scheduling.
     */
    public static synchronized void retryCancel(Context context, Intent intent) {
        Log.w(TAG, "action canceled (" + intent.getAction() + ")");
        PendingIntent pending = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }

    /**
     * Returns the delay to use next time, not the delay just scheduled. It returns 0 when an
     * expired delivery-report series is dropped.
     */
    public static int retryBackoff(Context context, Bundle extras, int retryIntent) {
        int backoff = Integer.valueOf(PreferencesUtil.DEFAULT_BACKOFF);
        Intent act = null;
        String key = "";
        String date = PreferencesUtil.getString(context,"retry_"+retryIntent);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The start time is written only when no value exists yet, so it marks the first retry of
        // the series and later calls do not move it.
        if(TextUtils.isEmpty(date)){
            Log.d(TAG, "Save Retry Time : " + retryIntent);
            PreferencesUtil.setString(context, "retry_" + retryIntent, String.valueOf(System.currentTimeMillis()));

        }else{
            try {
                // Formatting to yyyy-MM-dd and parsing back truncates both times to local
                // midnight, so diffDate counts calendar days. A first retry on one day and a call
                // 366 days later give 366, which exceeds 365.
                Date start = format.parse(format.format(Long.valueOf(date)));
                Date end = format.parse(format.format(Long.valueOf(System.currentTimeMillis())));
                long diff = end.getTime() - start.getTime();
                long diffDate = diff/(24*60*60*1000);
                if(diffDate > maxDate){
                    // An expired FCM series only logs and goes on scheduling, and types with no
                    // branch here are not affected by expiry at all.
                    if(retryIntent == PushUtil.RETRY_FCM){
                        Log.d(TAG, "Save Retry Time : " + date);
                    }else if(retryIntent == PushUtil.RETRY_DELIVERY_REPORT){
                        Log.d(TAG,"Retry Time is expired");
                        // Returns before any alarm is set or any backoff is stored, which ends the
                        // delivery-report series.
                        return 0;
                    }else if(retryIntent == PushUtil.RETRY_CHECK_DVC){
                        Log.d(TAG,"Check retry Time is expired");
                        // An expired check-device series sets the check flag and starts RLC_NOT_SUPPORT
                        // with clearOp=false, then still schedules another retry below.
                        PreferencesUtil.setString(context, PreferencesUtil.CALL_CHECK_API, "Y");
                        Log.d(TAG, "CheckDeviceStatusManager : not supported device ");
                        Bundle bundles = new Bundle();
                        bundles.putBoolean("clearOp", false);
                        RmmTask.startTask(context, bundles, RmmTask.RLC_NOT_SUPPORT);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        // Each case reads the stored delay for its own key, so the retry types back off
        // independently; a key with no value yields 180000.
        switch (retryIntent) {

            case RETRY_CHECK_DVC:
                act = new Intent("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY");
                key = PreferencesUtil.CHECK_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.CHECK_BACKOFF);
                break;
            case RETRY_DELIVERY_REPORT:
                act = new Intent("com.samsung.android.rlc.DELIVERY_REQUEST_RETRY");
                key = PreferencesUtil.DELIVERY_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.DELIVERY_BACKOFF);
                break;
            case RETRY_RESULT_REPORT:
                act = new Intent("com.samsung.android.rlc.REPORT_RETRY");
                key = PreferencesUtil.RESULT_REPORT_BACKOFF;

                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.RESULT_REPORT_BACKOFF);
                break;
            case RETRY_FCM:
                act = new Intent("com.samsung.android.rlc.FCM_REGISTRATION_RETRY");
                key = PreferencesUtil.FCM_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.FCM_BACKOFF);
                break;
            case RETRY_FCM_MG:
                act = new Intent("com.samsung.android.rlc.FCM_MG_REGISTRATION_REQUEST_RETRY");
                key = PreferencesUtil.FCM_MG_REGISTRATION_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.FCM_MG_REGISTRATION_BACKOFF);
                break;
            case RETRY_THEFT_REPORT:
                act = new Intent("com.samsung.android.rlc.THEFT_PROTECTION_RETRY");
                key = PreferencesUtil.RESULT_THEFT_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.RESULT_THEFT_BACKOFF);
                break;
            case RETRY_UNLOCK_REPORT:
                act = new Intent("com.samsung.android.rlc.UNLOCK_REPORT_RETRY");
                key = PreferencesUtil.UNLOCK_BACKOFF;
                backoff = PreferencesUtil.getRetryBackoff(context, PreferencesUtil.UNLOCK_BACKOFF);
                break;

        }

        act.putExtras(extras);
        // Limits the broadcast to this app's package. The package is also part of the
        // PendingIntent identity that retryCancel must match.
        act.setPackage("com.samsung.android.rlc");
        Log.d(TAG, "Scheduling retry , back off time : " + backoff + "(" + act.getAction() + ")");
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call for the same action reuses
        // the same PendingIntent and replaces its extras, so the new alarm replaces any pending
        // alarm of that retry type.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, act,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device;
        // the alarm is delivered at the next wake-up after the delay.
        am.setExact(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + backoff, pending);

        // Doubling from 180000 gives 360000, then 720000, and so on. The stored value reaches
        // 46080000 after eight calls and 92160000 after nine; the check below clamps the latter to
        // 72000000, where it then stays. 72000000 * 2 still fits in an int.
        int ret = backoff * 2;

        if (ret >= PreferencesUtil.BACKOFF_MAX_VALUE) {
            // When a check-device or MG registration retry reaches the cap, a connectivity
            // receiver is also registered through RmmTask on the application context.
            if((retryIntent == RETRY_CHECK_DVC) || (retryIntent == RETRY_FCM_MG)){
                Log.d(TAG,"Retry back off for check api is max value");
                RmmTask.regConnReceiver(context.getApplicationContext());
                ret = PreferencesUtil.BACKOFF_MAX_VALUE;
            }else {
                ret = PreferencesUtil.BACKOFF_MAX_VALUE;
            }
        }
        PreferencesUtil.setRetryBackoff(context, key, ret);

        return ret;
    }

    /**
     * Delegates to retryBackoff with RETRY_FCM_MG and the intent's extras.
     */
    public static void retryMgBackOff(Context context, Intent intent, String messageType) {

        retryBackoff(context, intent.getExtras(), PushUtil.RETRY_FCM_MG);

    }

    public static String getDeliveryURL(Context context) {
        String url;
        String domain;
        // A delivery URL stored for "FCM" takes priority and is returned as-is; the URL is built
        // from a host only when none is stored.
        if(!TextUtils.isEmpty(PreferencesUtil.getMessageGatewayURL(context))){

           return PreferencesUtil.getMessageGatewayURL(context);
        }

        domain = getMGDomain(context);
        if (domain == null) {
            domain = PreferencesUtil.getMessageGatewayURL(context);
        }

        // A null or empty host falls back to the fixed default host, so this method never returns
        // null.
        if (!TextUtils.isEmpty(domain)) {
            url = String.format("https://%s/mg/v1/push/deliveryreport", domain);
        } else {
            url = String.format("https://%s/mg/v1/push/deliveryreport", "rmm.samsung.com");
        }

        return url;
    }

    /**
     * type is used as the format string and must contain one %s, which receives the host.
     */
    public static String getDMURL(Context context, String type) {

        return String.format(type, getDMDomain(context));
    }

    public static String getMGRegisterURL(Context context) {
        return String.format("https://%s/dm/v1/dev/register", getDMDomain(context));
    }

    public static final int STORAGE_NONE = -1;
    public static final int STORAGE_PRIMARY = 0;
    public static final int STORAGE_SECONDARY = 1;

    /**
     * STORAGE_NONE and any unknown id return null.
     */
    public static String getStoragePath(Context context, int storageId) {
        String storagePath = null;

        switch (storageId) {
            case STORAGE_PRIMARY:
                storagePath = getPrimaryStoragePath(context);
                break;
            case STORAGE_SECONDARY:
                storagePath = getSecondaryStoragePath(context);
                break;
            case STORAGE_NONE:
                break;
        }
        Log.i(TAG,"storagePath: "+storagePath);
        return storagePath;
    }

    public static String getPrimaryStoragePath(Context context) {
        String path = null;
        // Returns null unless external storage is mounted. On API 16+ the system-UID branch goes
        // through getExternalStorageDirectory(context), and every other case uses the Environment
        // path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (SUPPORT_STORAGE_MANAGER) {
                if (Process.myUid() == Process.SYSTEM_UID) {
                    path = getExternalStorageDirectory(context);
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return path;
    }

    public static String getSecondaryStoragePath(Context context) {
        return getExternalSDCardStoragePath(context);
    }

    public static String getExternalStorageDirectory(Context context) {
        String path = null;

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        return path;
    }

    public static String getExternalSDCardStoragePath(Context context) {
        String path = null;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        return path;
    }

    /**
     * Reads a property from a local file, but only on builds where Build.IS_DEBUGGABLE is
     * true. Otherwise, and when the file is missing or empty, it returns null.
     */
    public static String getRlcDebugProp(Context context, String type){
        String value = null;
        FileInputStream inputStream = null;


        // On builds that are not debuggable the file is never opened.
        if(Build.IS_DEBUGGABLE){
            Properties prop = new Properties();
            try {
                inputStream = new FileInputStream("/data/data/com.samsung.android.rlc/files/rlc.prop");
                prop.load(inputStream);
                if(prop.isEmpty()){
                    return value;
                }
                value = prop.getProperty(type);
                Log.i(TAG,type +" : "+value);
            } catch (IOException e) {
                Log.i(TAG,"NO RLC Pro file ");
            } finally {
                // Closing in finally also covers the early return taken for an empty file.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns null when there is no debug override, and getDeliveryURL then falls back to another
     * host.
     */
    public static String getMGDomain(Context context) {
        return getRlcDebugProp(context,"rlc.mg.url");
    }


    public static String getDMDomain(Context context) {
        String domain;

        domain = getRlcDebugProp(context,"rlc.dm.url");
        // Only a null property selects the fixed default host, so an empty property value is
        // returned unchanged.
        if(domain == null){
            domain = "rmm.samsung.com";
        }
        return domain;
    }

    public static String getRLCClientVersionName(Context context) {
        String packageName = "com.samsung.android.rlc";

        // Reports the versionName of the package named above. A null context, a missing package or
        // a null PackageInfo gives "NONE".
        if (context != null) {
            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA);

                if (packageInfo != null) {
                    Log.i(TAG, "[getRLCClientVersionName]Version : " + packageInfo.versionName);
                    packageName = packageInfo.versionName;
                    return packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "NameNotFoundException in getRLCClientVersionName : "
                        + (context != null ? context.getPackageName() : "context is null"));
            }
        }

        return "NONE";
    }

    /**
     * Returns the default push type list held in Extra.PushInfo.
     */
    public static String[] getPushTypeList(Context context){
        return Extra.PushInfo.DEFAULT_PUSH_TYPE_LIST;
    }

    public static Intent addIntentFlagStoppedPackages(Intent intent) {
        Log.i(TAG, "[addIntentFlag]");

        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 on. The same intent object is modified
        // and returned, and a null intent passes through unchanged.
        if ((intent != null) && (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT)) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            Log.d(TAG,"add Intent.FLAG_INCLUDE_STOPPED_PACKAGES");
        }

        return intent;
    }

}
