/*
 * Covers releasing theft protection at boot when the lock status is Prenormal. A failed
 * checkDestroy call arms THEFT_PROTECTION_RETRY, and firing that alarm after the server recovers
 * sends the release.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertFalse;

public class TheftProtectionHandlerTest extends PhoneBase {

    /** A boot in Prenormal releases theft protection at the server (by IMEI hash), retried until it is. */
    @Test
    public void bootInPrenormalReleasesTheftProtection() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        new RemoteLockControlManager(app).setStatus("Prenormal");
        server.fail("checkDestroy");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("theft retry", () -> alarm("com.samsung.android.rlc.THEFT_PROTECTION_RETRY") != null);
        settle();
        // settle runs first so the failed attempt has finished, and the missing report is not
        // merely one still in flight.
        assertFalse(d.reports.contains("theft protection released"));
        server.fail(null);
        fire("com.samsung.android.rlc.THEFT_PROTECTION_RETRY");
        await("released", () -> d.reports.contains("theft protection released"));
    }
}
