/*
 * Wraps a key-value store reached through MGRegDBHandler so callers can read and write settings by
 * string key: per-phone registration IDs, a clear flag, retry backoff values, registration status
 * per sender, and generic strings. Every method first fetches the handler singleton into the
 * shared static field and then issues one read or write, so no setup call is needed beforehand.
 * Flags are stored as text: "true"/"false" for the clear flag and "Y"/"N" for registration status.
 * Backoff values are stored as decimal strings of milliseconds, which PushUtil doubles on each
 * retry.
 */
package com.samsung.android.rlc.util;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.rlc.db.MGRegDBHandler;

public class PreferencesUtil {

    public static final String TAG = PreferencesUtil.class.getName();

    public static final String BOOT_TIME = "boot_time";
    public static final String FIRST_CHECK = "1st_check";
    public static final String VALID_ID = "valid_Id";
    public static final String CHECK_BACKOFF = "check_backoff";
    public static final String DELIVERY_BACKOFF = "delivery_backoff";
    public static final String RESULT_REPORT_BACKOFF = "report_backoff";
    /**
     * Default retry delay of 180000 ms (three minutes). It is kept as text so the clear methods
     * can write it straight to the store, and getRetryBackoff parses it back when nothing is
     * stored.
     */
    public static final String DEFAULT_BACKOFF = "180000";
    /**
     * Upper limit for a stored backoff in ms; 72000000 is 20 hours. PushUtil clamps any doubled
     * value at or above it to this number.
     */
    public static final int BACKOFF_MAX_VALUE = 72000000;
    public static final String UNLOCK_REPORT = "unlock_report";
    public static final String FCM_BACKOFF = "fcm_backoff";
    public static final String FCM_MG_REGISTRATION_BACKOFF = "fcm_mg_registration_backoff";
    public static final String RESULT_THEFT_BACKOFF = "theft_backoff";
    public static final String UNLOCK_BACKOFF = "unlock_backoff";

    private static final String PCW_CLIENT_VERSION = "rlc_client_version";
    private static final String PREFERENCE = "com.samsung.android.rlc";
    private static final String REGISTRATION = "registration";
    public static final String DEFAULT_VALUE = "";
    public static final boolean DEFAULT_VALUE_BOOLEAN = false;
    private static final String MG_STATE_REGISTRATION = "MGRegistered";
    private static final String CLEAR_RLC_KEY = "clear_rlc";
    public static final String CALL_CHECK_API = "callcheckapi";
    private static final String DELIVERY_URLKEY = "delivery_urlkey";
    private static final String DM_URLKEY = "dm_urlkey";
    public static final String DOWNLOAD_ICON = "image_url";
    public static final String RMM_CERT = "cert";
    public static final String RMM_REG_IMEI = "registeredimei";
    public static final String RMM_THEFT_PROTECTION_ENABLE = "theftptc";

    private static final int TRUE = 1;
    private static final int FALSE = 0;
    private static final int EMPTY = -1;

    /**
     * Shared by all methods and overwritten with the singleton at the start of each one; it
     * carries no other state between calls.
     */
    private static MGRegDBHandler handler = null;

    /**
     * The key is phoneId with "registration" appended, so each phone slot has its own entry; for
     * example, phoneId "0" reads the key "0registration".
     */
    public static String getRegistrationID(Context context, String phoneId) {
        handler = MGRegDBHandler.getInstance(context);
        return handler.getValue(phoneId + REGISTRATION);
    }

    public static void setRegistrationID(Context context, String regId, String phoneId) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(phoneId + REGISTRATION, regId);
    }

    /**
     * Clearing overwrites the entry with the empty DEFAULT_VALUE rather than removing it.
     */
    public static void clearRegistrationID(Context context, String phoneId) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(phoneId + REGISTRATION, PreferencesUtil.DEFAULT_VALUE);
    }

    public static String getMessageGatewayURL(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        return handler.getDeliveryURL("FCM");
    }

    public static void setRlcClear(Context context,Boolean clear) {
        Log.d(TAG,"setRlcClear  : "+clear);
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(CLEAR_RLC_KEY, clear ? "true" : "false");
    }

    /**
     * Only the exact text "true" counts, so a null, empty or any other stored value gives false.
     */
    public static Boolean isRlcClear(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        if("true".equals(handler.getValue(CLEAR_RLC_KEY))) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * This and the three clear methods below reset a key to 180000 rather than to zero, so the
     * next retry again waits three minutes before the doubling starts over.
     */
    public static void clearFCMBackoff(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(FCM_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void clearFCMMgRegistrationBackoff(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(FCM_MG_REGISTRATION_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void clearCheckBackoff(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(CHECK_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void clearDeliveryBackoff(Context context) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(DELIVERY_BACKOFF, DEFAULT_BACKOFF);
    }

    /**
     * Returns the stored delay in ms, or 180000 when the value is null or empty. Stored text that
     * is not an integer makes parseInt throw NumberFormatException.
     */
    public static int getRetryBackoff(Context context, String key) {
        handler = MGRegDBHandler.getInstance(context);
        String backoff = handler.getValue(key);
        if (TextUtils.isEmpty(backoff)) {
            return Integer.parseInt(DEFAULT_BACKOFF);
        } else {
            return Integer.parseInt(backoff);
        }
    }

    public static void setRetryBackoff(Context context, String key, int backoff) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(key, String.valueOf(backoff));
    }

    /**
     * Maps TRUE to "Y" and any other int to "N", then passes that state, the sender ID and the
     * message ID to the handler's registration-status update.
     */
    private static void saveMGRegistrationStatus(Context context, int registered, String senderId, String messageId) {
        handler = MGRegDBHandler.getInstance(context);

        String state = registered == TRUE ? "Y" : "N";
        handler.updateRegStatus(state, senderId, messageId);
    }

    /**
     * Synchronized on the PreferencesUtil class, as are the unmark and check methods, so these
     * three status calls never interleave with one another.
     */
    public static synchronized void markMGRegistered(Context context,String senderId,String messageId) {
        saveMGRegistrationStatus(context,TRUE,senderId,messageId);
    }

    /**
     * Stores "N" for the sender with an empty message ID.
     */
    public static synchronized void unmarkMGRegistered(Context context,String senderId) {
        saveMGRegistrationStatus(context,FALSE,senderId,"");
    }

    /**
     * True only for the exact state "Y"; null, empty, "N" or any other value gives false.
     */
    public static synchronized boolean isMGRegistered(Context context,String senderId) {
        handler = MGRegDBHandler.getInstance(context);
        String state = handler.isRegistered(senderId);
        if(TextUtils.isEmpty(state)){
            return false;
        }else{
            return "Y".equals(state) ? true : false;
        }
    }

    /**
     * Generic read used by PushUtil for retry start times and the check flag; the key and value
     * are also written to the debug log.
     */
    public static String getString(Context context, String key) {
        handler = MGRegDBHandler.getInstance(context);
        String value = handler.getValue(key);
        Log.d(TAG,"Get Key : "+key+" Value : "+value);
        return value;
    }

    public static void setString(Context context, String key, String value) {
        handler = MGRegDBHandler.getInstance(context);
        handler.insertValue(key,value);
        Log.d(TAG,"Set Key : "+key+" Value : "+value);
    }

}
