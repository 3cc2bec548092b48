package com.samsung.android.rlc.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;

/**
 * The second and third support checks of a device the server did not know: they are due
 * retryInterval1 and retryInterval2 after the secure bootTime (the first failed check), and
 * RetryReceiver turns each into an initialize. Also moves the stored times when the clock is set.
 */
public class RMMSupportCheck {

    private static final String TAG = RMMSupportCheck.class.getName();

    /**
     * Fires an alarm that is already due this long from now instead.
     */
    private static final long DUE_DELAY = 1000;

    /**
     * The retry series whose start times setRetryChangedTime moves; a type left out keeps its
     * stored start across a clock change.
     */
    private static final int[] RETRY_TYPES = {PushUtil.RETRY_FCM, PushUtil.RETRY_FCM_MG, PushUtil.RETRY_CHECK_DVC,
            PushUtil.RETRY_RESULT_REPORT, PushUtil.RETRY_DELIVERY_REPORT, PushUtil.RETRY_UNLOCK_REPORT,
            PushUtil.RETRY_THEFT_REPORT};

    /**
     * Sets the second and third check alarms, each unless its check is already marked done.
     */
    public static void setCheckAlarm(Context context) {
        try {
            RLCUtil rlcUtil = RLCUtil.getInstance(context);
            String bootTimeString = rlcUtil.getStringInSecure(Extra.RMMCheck.BOOT_TIME);
            if (TextUtils.isEmpty(bootTimeString)) {
                Log.d(TAG, "[setCheckAlarm] There is no boot time");
                return;
            }
            // A bootTime that is not a number throws here; the catch below only logs, and neither
            // alarm is set.
            long bootTime = Long.parseLong(bootTimeString);

            // Only the exact string "Y" marks a check done; an absent or other value sets its
            // alarm again, replacing any pending one.
            if (!"Y".equals(rlcUtil.getStringInSecure(Extra.RMMCheck.SECOND_CHECK))) {
                // Milliseconds, since it is added to bootTime; an empty preference falls back to
                // the default.
                long interval = getInterval(context, "retryInterval1", Extra.RMMCheck.ThirdDay);
                setAlarm(context, Extra.RMMCheck.SECOND_ACTION, bootTime + interval);
            }
            if (!"Y".equals(rlcUtil.getStringInSecure(Extra.RMMCheck.THIRD_CHECK))) {
                long interval = getInterval(context, "retryInterval2", Extra.RMMCheck.SeventhDay);
                setAlarm(context, Extra.RMMCheck.THIRD_ACTION, bootTime + interval);
            }
        } catch (Exception e) {
            Log.d(TAG, "[setCheckAlarm] Exception : " + e.toString());
        }
    }

    /**
     * Moves the start time of every retry series (retry_<type>) by the clock change, so their age
     * stays the same.
     */
    public static void setRetryChangedTime(Context context) {
        try {
            // The delta comes from the boot_time preference, which setChangedTime moves to the
            // current boot instant; called after it, this finds a delta near zero and moves
            // nothing.
            long delta = getTimeChanged(context);
            for (int type : RETRY_TYPES) {
                String key = Extra.RMMCheck.RETRY_TIME + type;
                String time = PreferencesUtil.getString(context, key);
                if (!TextUtils.isEmpty(time)) {
                    // Clock set one day ahead: delta is +86400000, so a start stored two days ago
                    // now reads one day ago.
                    PreferencesUtil.setString(context, key, String.valueOf(Long.parseLong(time) + delta));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "[setRetryChangedTime] Exception : " + e.toString());
        }
    }

    /**
     * Moves the secure bootTime, from which the checks are due, and the boot_time preference by
     * the clock change.
     */
    public static void setChangedTime(Context context) {
        try {
            long delta = getTimeChanged(context);
            String bootTime = RLCUtil.getInstance(context).getStringInSecure(Extra.RMMCheck.BOOT_TIME);
            if (!TextUtils.isEmpty(bootTime)) {
                RLCUtil.getInstance(context).setStringInSecure(Extra.RMMCheck.BOOT_TIME, String.valueOf(Long.parseLong(bootTime) + delta));
            }
            long bootTimePref = Long.parseLong(PreferencesUtil.getString(context, PreferencesUtil.BOOT_TIME));
            // From here boot_time equals the current boot instant, so a repeated call moves
            // everything by about zero.
            PreferencesUtil.setString(context, PreferencesUtil.BOOT_TIME, String.valueOf(bootTimePref + delta));
            Log.d(TAG, "[setChangedTime] Changed : " + delta);
        } catch (Exception e) {
            Log.d(TAG, "[setChangedTime] Exception : " + e.toString());
        }
    }

    /**
     * The clock change: the wall-clock boot instant now less the one stored before the change.
     */
    private static long getTimeChanged(Context context) {
        // Elapsed time keeps counting across a clock set, so this differs from the stored value
        // only by the clock change, plus the few milliseconds between the two reads.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return bootTime - Long.parseLong(PreferencesUtil.getString(context, PreferencesUtil.BOOT_TIME));
    }

    private static long getInterval(Context context, String key, long defaultInterval) {
        String interval = PreferencesUtil.getString(context, key);
        if (TextUtils.isEmpty(interval)) {
            return defaultInterval;
        }
        // A value that is not a number throws, and setCheckAlarm then sets no further alarm.
        return Long.parseLong(interval);
    }

    /**
     * The same PendingIntent as RetryReceiver's (request code 0, FLAG_UPDATE_CURRENT), so a later
     * one for the same check replaces this alarm. due is a wall-clock time; the alarm runs on the
     * elapsed clock.
     */
    private static void setAlarm(Context context, String action, long due) {
        // Example: bootTime two days ago and an interval of seven days leave five days.
        long remaining = due - System.currentTimeMillis();
        if (remaining < DUE_DELAY) {
            remaining = DUE_DELAY;
        }
        Log.d(TAG, "[setAlarm] " + action + " in " + remaining + " ms");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device and is not moved by a later clock set, so a
        // clock change must set the alarm again from the moved bootTime.
        am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + remaining, pending);
    }
}
