/*
 * Drives the system broadcasts of a PhoneBase phone against its stub server: a boot checks an
 * enrolled phone in, a clock change shifts the stored check and retry times and re-sets the check
 * alarms, and a user switch sends an active blink again.
 */
package com.samsung.android.rlc.receiver;

import android.content.Intent;
import android.os.SystemClock;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SYSTEMReceiverTest extends PhoneBase {
    private static final long DAY = 86400000L;

    /** A boot checks the enrolled phone in and keeps the RLC id the server issued. */
    @Test
    public void bootChecksInTheEnrolledPhone() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("RLC id", () -> d.rlcId != null && d.rlcId.equals(rlc().getRLCID()));
        settle();
        assertEquals(RLCUtil.SUPPORTED, rlc().getRegiStatus());
        assertEquals("Bank", rlc().getStringInSecure("simReq"));
    }

    /**
     * A clock set a day ahead moves the first check's time and the retry series with it;
     * a user switch while blinking sends the blink again.
     */
    @Test
    public void clockChangeMovesCheckTimesAndUserSwitchWakesTheBlink() throws Exception {
        long now = System.currentTimeMillis();
        // The stored boot instant is one day before the current one (now less elapsedRealtime), so
        // the time change reads a delta of plus one day.
        PreferencesUtil.setString(app, "boot_time", String.valueOf(now - SystemClock.elapsedRealtime() - DAY));
        PreferencesUtil.setString(app, "1stCheck", "Y");
        PreferencesUtil.setString(app, "retry_14", String.valueOf(now - 2 * DAY));
        rlc().setStringInSecure("bootTime", String.valueOf(now - 2 * DAY));
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The stored bootTime, now - 2 days, moves by that day to now - 1 day; the retry start
        // below moves the same way.
        assertEquals(now - DAY, Long.parseLong(rlc().getStringInSecure("bootTime")), 1000);
        assertEquals(now - DAY, Long.parseLong(pref("retry_14")), 1000);
        // With no retryInterval1 stored, the default applies: due is now - 1 day + 3 days, that is
        // 2 days on the elapsed clock, within the 1 s delay tolerance.
        assertEquals(SystemClock.elapsedRealtime() + 2 * DAY, alarm("com.samsung.android.rlc.SECOND_CHECK_DEVICE").triggerAtTime, 1000);
        assertNotNull(alarm("com.samsung.android.rlc.THIRD_CHECK_DEVICE"));

        new RemoteLockControlManager(app).setStatus("Blink");
        rlc().setStringInSecure("blinkMsg", "Call us");
        rlc().setStringInSecure("blinkInt", "30");
        broadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        // The first blink broadcast carries the stored blink message and the Blink status.
        Intent blink = sent("com.samsung.android.rmm.blink").get(0);
        assertEquals("Call us", blink.getStringExtra("blinkMsg"));
        assertEquals("Blink", blink.getStringExtra("status"));
    }
}
