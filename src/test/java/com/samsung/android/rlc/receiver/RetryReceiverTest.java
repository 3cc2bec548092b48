package com.samsung.android.rlc.receiver;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;

import org.junit.Test;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RetryReceiverTest extends PhoneBase {
    private static final long DAY = 86400000L;
    private static final String SECOND = "com.samsung.android.rlc.SECOND_CHECK_DEVICE";
    private static final String THIRD = "com.samsung.android.rlc.THIRD_CHECK_DEVICE";
    private static final String INIT = "com.samsung.android.rmm.initialize";

    /** The initialize broadcasts of the second and third checks. */
    private int checks() {
        // Only initialize broadcasts with oprtType "4" count, and sent() holds every one of this
        // test, so the count is cumulative.
        return (int) sent(INIT).stream().filter(i -> "4".equals(i.getStringExtra("oprtType"))).count();
    }

    /**
     * A check the server failed is retried by its alarm and then checks the phone in; the
     * retry keeps the doubled backoff.
     */
    @Test
    public void checkRetryAlarmChecksInAgain() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        // Check requests fail until fail(null) before the retry.
        server.fail("check5");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("check retry", () -> alarm("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY") != null);
        assertEquals("", rlc().getRLCID());
        server.fail(null);
        fire("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY");
        await("RLC id", () -> d.rlcId != null && d.rlcId.equals(rlc().getRLCID()));
        // Twice the 180000 the second check resets the backoff to; the successful retry leaves it
        // doubled.
        assertEquals(360000, PreferencesUtil.getRetryBackoff(app, "check_backoff"));
    }

    /**
     * The second check of a phone whose check failed resets it (backoff, clear flag) and checks it
     * in and registers it again.
     */
    @Test
    public void secondCheckChecksAFailedPhoneAgain() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        server.fail("check5");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("second check alarm", () -> alarm(SECOND) != null);
        // The failed boot's tasks end before the server answers again, and takeLog drops their
        // requests.
        settle();
        server.fail(null);
        server.takeLog();
        fire(SECOND);
        awaitRequests("check5 -> 200", "register -> 200");
        await("registered", () -> PreferencesUtil.isMGRegistered(app, "FCM"));
        assertEquals(d.rlcId, rlc().getRLCID());
        assertEquals(180000, PreferencesUtil.getRetryBackoff(app, "check_backoff"));
        assertFalse(PreferencesUtil.isRlcClear(app));
    }

    /** A refused (cleared) phone is checked again at the second check; the third check ends the checks. */
    @Test
    public void refusedPhoneIsCheckedAgainUntilTheThirdCheck() throws Exception {
        server.enrol(Phone.IMEI1, "Bank");
        server.refuse();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("cleared", () -> PreferencesUtil.isRlcClear(app));
        settle();
        server.takeLog();
        fire(SECOND);
        // Still refused: a 403, and the phone stays cleared.
        awaitRequests("check5 -> 403");
        settle();
        assertTrue(PreferencesUtil.isRlcClear(app));

        server.takeLog();
        fire(THIRD);
        settle();
        assertEquals("Y", rlc().getStringInSecure("3rd"));
        // After the third check nothing is sent to the server.
        assertTrue(server.takeLog().isEmpty());
    }

    /**
     * The second check drops a pending check retry, sets the third retryInterval2 after the first
     * check (never past it), and both initialize the phone again.
     */
    @Test
    public void secondCheckSetsTheThirdAtIntervalTwo() throws Exception {
        server.enrol(Phone.IMEI1, "Bank");
        // A pending check retry alarm for the second check to drop.
        PushUtil.retryBackoff(app, new Bundle(), PushUtil.RETRY_CHECK_DVC);
        PreferencesUtil.setString(app, "retryInterval2", String.valueOf(7 * DAY));
        // First check two days ago with a seven-day retryInterval2: the third is due in five days,
        // matched within 1 s.
        rlc().setStringInSecure("bootTime", String.valueOf(System.currentTimeMillis() - 2 * DAY));
        broadcast(new Intent(SECOND).setPackage(app.getPackageName()));
        assertNull(alarm("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY"));
        assertEquals(SystemClock.elapsedRealtime() + 5 * DAY, alarm(THIRD).triggerAtTime, 1000);
        assertEquals("Y", rlc().getStringInSecure("2rd"));
        assertEquals(1, checks());

        // Cancelled so the next assertNull shows the second check set no new one.
        app.getSystemService(AlarmManager.class).cancel(alarm(THIRD).operation);
        // Eight days is past retryInterval2, so no third alarm is set, yet the phone is still
        // initialized.
        rlc().setStringInSecure("bootTime", String.valueOf(System.currentTimeMillis() - 8 * DAY));
        broadcast(new Intent(SECOND).setPackage(app.getPackageName()));
        assertNull(alarm(THIRD));
        assertEquals(2, checks());

        // The third check marks itself done and initializes once more.
        broadcast(new Intent(THIRD).setPackage(app.getPackageName()));
        assertEquals("Y", rlc().getStringInSecure("3rd"));
        assertEquals(3, checks());
    }
}
