package com.samsung.android.rlc.util;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.service.RmmTask;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PushUtilTest extends PhoneBase {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    private static Object connReceiver() {
        // Read by reflection. The receiver is set only while a capped retry waits for the network.
        return ReflectionHelpers.getStaticField(RmmTask.class, "connReceiver");
    }

    /** A retry waits the stored backoff (3 minutes first), doubles it, and replaces its alarm. */
    @Test
    public void backoffDoubles() {
        long now = SystemClock.elapsedRealtime();
        // The call returns the next backoff: this alarm waits 180000 ms and 360000 ms is stored.
        assertEquals(360000, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_RESULT_REPORT));
        assertEquals(now + 180000, alarm("com.samsung.android.rlc.REPORT_RETRY").triggerAtTime);
        // retry_15 records when this retry series started.
        assertNotNull(pref("retry_15"));
        assertEquals(720000, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_RESULT_REPORT));
        assertEquals(now + 360000, alarm("com.samsung.android.rlc.REPORT_RETRY").triggerAtTime);
    }

    /**
     * The backoff stops at 20 hours; there MG registration (and check) retries also wait for the
     * network, whose return (not the sticky state at registration) starts the boot work at once.
     */
    @Test
    public void backoffCapWaitsForTheNetwork() {
        // 46080000 ms (12.8 h) would double to 92160000 ms, so the backoff is held at the 72000000
        // ms (20 h) cap.
        PreferencesUtil.setRetryBackoff(app, "delivery_backoff", 46080000);
        assertEquals(72000000, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_DELIVERY_REPORT));
        // Delivery retries never wait for the network, even at the cap.
        assertNull(connReceiver());
        PreferencesUtil.setRetryBackoff(app, "fcm_mg_registration_backoff", 46080000);
        // The sticky broadcast is already there when the receiver registers and must not start the
        // boot work.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(72000000, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_FCM_MG));
        // At the cap the backoff stays at 72000000 ms and does not grow further.
        assertEquals(72000000, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_FCM_MG));
        settle();
        assertNotNull(connReceiver());
        // The boot work has not run, so the sticky broadcast was ignored.
        assertNull(pref("factoryReset"));
        // A fresh connectivity broadcast unregisters the receiver and starts the boot work.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(connReceiver());
        await("boot work", () -> "N".equals(pref("factoryReset")));
    }

    /** A delivery series older than a year ends; an expired check series makes the phone not supported. */
    @Test
    public void oldRetrySeriesExpire() {
        // 400 days back is past the one-year limit.
        String longAgo = String.valueOf(System.currentTimeMillis() - 400 * DAY);
        PreferencesUtil.setString(app, "retry_16", longAgo);
        // 0 and no alarm mean the delivery series has ended.
        assertEquals(0, PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_DELIVERY_REPORT));
        assertNull(alarm("com.samsung.android.rlc.DELIVERY_REQUEST_RETRY"));
        PreferencesUtil.setString(app, "retry_14", longAgo);
        PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_CHECK_DVC);
        // An expired check series sets callcheckapi and marks the phone not supported, and the
        // check retry alarm is still set.
        assertEquals("Y", pref("callcheckapi"));
        await("not supported", () -> RLCUtil.getInstance(app).getRegiStatus() == RLCUtil.NOT_SUPPORTED);
        assertNotNull(alarm("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY"));
    }
}
