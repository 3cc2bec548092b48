/*
 * Drives the blink unlock path end to end against the stub server. The server starts a blink, a
 * PIN arrives through the unlock broadcast, and the tests check the lock status, the stop
 * broadcast to the blink screen and the unlock_report flag. The last test has the server fail the
 * unlock report so it stays pending with a retry alarm, then shows it is sent on the next boot.
 */
package com.samsung.android.rlc.receiver;

import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;

import java.security.MessageDigest;

import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UnlockReceiverTest extends PhoneBase {
    /**
     * Action that carries the typed PIN in the passcode extra; STOP is the action the app
     * broadcasts to end the blink screen.
     */
    private static final String UNLOCK = "com.samsung.android.action.RMM_BLINK_UNLOCK";
    private static final String STOP = "com.samsung.android.rmm.blink_stop";

    /**
     * The broadcast is aimed at the app's own package so its receiver gets it; an empty pin is
     * passed through unchanged, which the wrong-PIN test relies on.
     */
    private void unlock(String pin) {
        broadcast(new Intent(UNLOCK).setPackage(app.getPackageName()).putExtra("passcode", pin));
    }

    /** The blink's PIN ends the blink, stops the screen and reports the unlock. */
    @Test
    public void rightPinUnlocksAndReports() throws Exception {
        DmServer.Device d = registered();
        DmServer.Op op = server.blink("Call us", "0101234", "30", "1234");
        // Waiting for result "0" makes sure the blink, and with it the PIN's digest, is stored
        // before the unlock is sent.
        await("blink", () -> "0".equals(op.result));
        unlock("1234");
        assertEquals("Normal", rlc().getRLCStatus());
        assertEquals(1, sent(STOP).size());
        await("unlock reported", () -> d.reports.contains("unlocked by PIN"));
        settle();
        // settle lets the report's background work finish; an empty unlock_report shows that
        // nothing is left pending.
        assertEquals("", pref("unlock_report"));
    }

    /** A wrong or empty PIN leaves the blink and starts no report. */
    @Test
    public void wrongPinKeepsTheBlink() throws Exception {
        new RemoteLockControlManager(app).setStatus("Blink");
        // Sets up the blink state directly, without the server, by storing the SHA-256 digest of
        // 1234 under blinkPass the way a pushed blink stores it.
        rlc().setStringInSecure("blinkPass", new String(MessageDigest.getInstance("SHA-256").digest("1234".getBytes("UTF-8"))));
        unlock("4321");
        unlock("");
        assertEquals("Blink", rlc().getRLCStatus());
        assertTrue(sent(STOP).isEmpty());
        assertNotEquals("Y", pref("unlock_report"));
    }

    /** An unlock report the server failed stays pending, retries, and is sent again at boot. */
    @Test
    public void pendingUnlockReportIsSentAtBoot() throws Exception {
        DmServer.Device d = registered();
        DmServer.Op op = server.blink("Call us", "0101234", "30", "1234");
        await("blink", () -> "0".equals(op.result));
        // Failing the unlocked report leaves unlock_report at Y and arms the retry alarm; the
        // failure is cleared before the boot so the boot path can send it.
        server.fail("unlocked");
        unlock("1234");
        await("unlock retry", () -> alarm("com.samsung.android.rlc.UNLOCK_REPORT_RETRY") != null);
        assertEquals("Y", pref("unlock_report"));
        server.fail(null);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("unlock reported", () -> d.reports.contains("unlocked by PIN"));
        settle();
        assertEquals("", pref("unlock_report"));
    }
}
