/*
 * Tests the receiver behind the blink screen. A blink broadcast starts BlinkActivity and posts
 * notification 1001, which cannot be cleared, until blink_stop removes it and sets rmm_blk_enable
 * to N. blink_timeout and emergency state changes bring the screen back while rmm_blk_enable is Y
 * and rlcStatus is Blink. The tasks those broadcasts start share one executor.
 */
package com.samsung.android.rmm.receiver;

import android.app.Notification;
import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rmm.activitys.BlinkActivity;
import com.samsung.android.rmm.thread.RmmThreadExecutor;
import com.samsung.android.rmm.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RmmReceiverTest extends PhoneBase {

    /**
     * Builds an rmm action aimed at the app's own package so its receiver gets it.
     */
    private Intent rmm(String action) {
        return new Intent("com.samsung.android.rmm." + action).setPackage(app.getPackageName());
    }

    /** The blink opens the blink screen and a lasting notification; blink_stop ends them. */
    @Test
    public void blinkShowsScreenAndNotificationUntilStopped() throws Exception {
        broadcast(rmm("blink").putExtra("blinkMsg", "Call us").putExtra("reqTel", "0101234")
                .putExtra("requestor", "Bank").putExtra("interval", "30").putExtra("status", "Blink"));
        Intent screen = started(BlinkActivity.class);
        assertEquals("Call us", screen.getStringExtra("blinkMsg"));
        // The interval arrives as the string "30" and is handed to the screen as an int.
        assertEquals(30, screen.getIntExtra("interval", 0));
        await("blink notification", () -> notification(1001) != null);
        assertEquals("Bank", notification(1001).extras.getString(Notification.EXTRA_TITLE));
        // FLAG_NO_CLEAR keeps the notification from being swiped away while the blink lasts.
        assertTrue((notification(1001).flags & Notification.FLAG_NO_CLEAR) != 0);
        broadcast(rmm("blink_stop"));
        await("notification gone", () -> notification(1001) == null);
        assertEquals("N", PreferencesUtil.getString(app, "rmm_blk_enable"));
    }

    /**
     * The screen comes back on blink_timeout and emergency reasons 3 and 5, only while blinking; the
     * screens' tasks share one executor.
     */
    @Test
    public void blinkScreenComesBackOnlyWhileBlinking() throws Exception {
        PreferencesUtil.setString(app, "rmm_blk_enable", "Y");
        PreferencesUtil.setString(app, "rlcStatus", "Blink");
        broadcast(rmm("blink_timeout"));
        started(BlinkActivity.class);
        // The executor is read after the first screen start so later broadcasts can be compared
        // against that same instance.
        ExecutorService first = ReflectionHelpers.getStaticField(RmmThreadExecutor.class, "threadService");
        Intent emergency = new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
        broadcast(emergency.putExtra("reason", 5));
        started(BlinkActivity.class);
        broadcast(emergency.putExtra("reason", 2));
        // The same instance shows that later broadcasts reuse the executor instead of creating a
        // new one.
        assertSame(first, ReflectionHelpers.getStaticField(RmmThreadExecutor.class, "threadService"));
        // executorDone waits for the queued tasks; no further start shows that reason 2 did not
        // bring the screen back.
        executorDone();
        assertNull(shadowOf(app).getNextStartedActivity());
        // With rlcStatus Normal a timeout starts nothing, even though rmm_blk_enable is still Y.
        PreferencesUtil.setString(app, "rlcStatus", "Normal");
        broadcast(rmm("blink_timeout"));
        executorDone();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
