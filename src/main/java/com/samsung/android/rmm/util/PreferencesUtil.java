package com.samsung.android.rmm.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.notification.RLCNotification;
import com.samsung.android.rmm.vo.NotificationVO;

public class PreferencesUtil {

    public static final String TAG = PreferencesUtil.class.getName();

    private static final String PREFERENCE = "com.samsung.android.rlc";

    public static final String DEFAULT_VALUE = "";

    public static final String RMM_IMSI_1 = "imsi1";

    public static final String RMM_IMSI_2 = "imsi2";

    public static final String RMM_BLINK_ENABLE = "rmm_blk_enable";

    public static final String RMM_BLINK_ICON_URL = "rmm_blk_icon_url";

    public static final String RMM_BLINK_INTERVAL = "rmm_blk_interval";

    public static final String RMM_BLINK_MSG = "rmm_blk_msg";

    public static final String RMM_BLINK_REQ = "rmm_blk_req";

    public static final String RMM_BLINK_TEL = "rmm_blk_tel";

    public static final String RMM_BLINK_NOTI_MSG = "rmm_blink_msg";

    public static final String RMM_BLINK_NOTI_REQUESTOR = "rmm_blink_req";

    public static final String RMM_BLINK_NOTI_TEL = "rmm_blink_tel";

    public static final String RMM_BLINK_NOTI_ICON = "rmm_blink_icon";

    public static final String RMM_MSG = "rmm_msg";

    public static final String RMM_REQUESTOR = "rmm_req";

    public static final String RMM_TEL = "rmm_tel";

    public static final String RMM_URL = "rmm_url";

    public static final String DOWNLOAD_ICON = "image_url";

    /**
     * Gets the shared preferences.
     * 
     * @param context the context
     * @return the shared preferences
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // Every helper here shares this single private file, so all keys in this class must stay
        // distinct from one another.
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Gets the string.
     * 
     * @param context the context
     * @param key the key
     * @return the string
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = getSharedPreferences(context);
        // The value is read twice, once for the log and once to return, so a concurrent apply
        // between the two reads can make the logged value differ from the returned one.
        Log.d(TAG, "Get Key : " + key + " Value : " + prefs.getString(key, DEFAULT_VALUE));
        // A missing key yields DEFAULT_VALUE, so callers never receive null from this method.
        return prefs.getString(key, DEFAULT_VALUE);
    }

    /**
     * Sets the string.
     * 
     * @param context the context
     * @param key the key
     * @param value the value
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        Log.d(TAG, "Set Key : " + key + " Value : " + value);
        // apply commits to memory at once and writes to disk in the background, so a read in this
        // process sees the new value immediately but a crash right after may lose it.
        editor.apply();
    }

    /**
     * Set Noti Data
     * 
     * @param context the context
     * @param intent the intent
     * @param cancelFlag true to store the disable notification data, false for the blink notification data
     */
    public static void setNotiData(Context context, Intent intent, boolean cancelFlag) {
        // Both branches write all four keys in one editor, so a set always replaces the whole
        // group; a missing extra is stored as null, which removes that key and reads back as "".
        Log.d(TAG, "Set Noti Data");
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (cancelFlag) {
            editor.putString(RMM_MSG, intent.getStringExtra("msg"));
            editor.putString(RMM_REQUESTOR, intent.getStringExtra("requestor"));
            editor.putString(RMM_TEL, intent.getStringExtra("tel"));
            editor.putString(RMM_URL, intent.getStringExtra("iconUrl"));
        } else {
            editor.putString(RMM_BLINK_NOTI_MSG, intent.getStringExtra("msg"));
            editor.putString(RMM_BLINK_NOTI_REQUESTOR, intent.getStringExtra("requestor"));
            editor.putString(RMM_BLINK_NOTI_TEL, intent.getStringExtra("tel"));
            editor.putString(RMM_BLINK_NOTI_ICON, intent.getStringExtra("iconUrl"));
        }
        editor.apply();
    }

    /**
     * Reset Noti Data
     * 
     * @param context the context
     * @param cancelFlag true to clear the disable notification data, false for the blink notification data
     */
    public static void resetNotiData(Context context, boolean cancelFlag) {
        Log.d(TAG, "Reset Noti Data");
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing writes empty strings rather than removing keys, so getNotiData returns "" for
        // each field whether the data was reset or never set.
        if (cancelFlag) {
            editor.putString(RMM_MSG, "");
            editor.putString(RMM_REQUESTOR, "");
            editor.putString(RMM_TEL, "");
            editor.putString(RMM_URL, "");
        } else {
            editor.putString(RMM_BLINK_NOTI_MSG, "");
            editor.putString(RMM_BLINK_NOTI_REQUESTOR, "");
            editor.putString(RMM_BLINK_NOTI_TEL, "");
            editor.putString(RMM_BLINK_NOTI_ICON, "");
        }
        editor.apply();
    }

    /**
     * Get Notification Data
     * 
     * @param context the context
     * @param cancelFlag true to read the disable notification data, false for the blink notification data
     * @return the notification data
     */
    public static NotificationVO getNotiData(Context context, boolean cancelFlag) {
        NotificationVO vo = new NotificationVO();
        String msg = null;
        String requestor = null;
        String img_url = null;
        String tel = null;
        SharedPreferences prefs = getSharedPreferences(context);
        if (cancelFlag) {
            msg = prefs.getString(RMM_MSG, "");
            requestor = prefs.getString(RMM_REQUESTOR, "");
            img_url = prefs.getString(RMM_URL, "");
            tel = prefs.getString(RMM_TEL, "");
            vo.setType(RLCNotification.NORMAL_NOTI_ID);
        } else {
            msg = prefs.getString(RMM_BLINK_NOTI_MSG, "");
            requestor = prefs.getString(RMM_BLINK_NOTI_REQUESTOR, "");
            tel = prefs.getString(RMM_BLINK_NOTI_TEL, "");
            img_url = prefs.getString(RMM_BLINK_NOTI_ICON, "");
            vo.setType(RLCNotification.BLINK_NOTI_ID);
        }

        // The same cancelFlag picks both the key group and the type, so a disable notification is
        // always type 1000 and a blink notification always type 1001.
        vo.setDisableFlag(cancelFlag);
        vo.setContentMsg(msg);
        // The requestor string fills the title, ticker and requestor fields alike; changing one
        // means changing the stored requestor.
        vo.setTitleMsg(requestor);
        vo.setTickerMsg(requestor);
        vo.setRequestor(requestor);
        vo.setTelMsg(tel);
        vo.setUrl(img_url);
        return vo;
    }
}
