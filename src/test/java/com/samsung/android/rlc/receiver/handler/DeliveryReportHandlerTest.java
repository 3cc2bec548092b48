/*
 * Shows that both reports sent after a pushed lock are retried through their own alarms when the
 * server fails them. The MG delivery report uses DELIVERY_REQUEST_RETRY and the result report uses
 * REPORT_RETRY. Each test fails one endpoint, waits for the alarm, clears the failure and fires
 * the alarm by hand.
 */
package com.samsung.android.rlc.receiver.handler;

import com.samsung.android.rlc.PhoneBase;

import org.junit.Test;

import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class DeliveryReportHandlerTest extends PhoneBase {

    /** A delivery report the MG server failed is sent again by its retry alarm. */
    @Test
    public void failedDeliveryReportIsRetried() throws Exception {
        DmServer.Device d = registered();
        server.fail("deliveryreport");
        DmServer.Op op = server.lock();
        await("delivery retry", () -> alarm("com.samsung.android.rlc.DELIVERY_REQUEST_RETRY") != null);
        assertFalse(d.reports.contains("delivered " + op.msgId));
        server.fail(null);
        fire("com.samsung.android.rlc.DELIVERY_REQUEST_RETRY");
        await("delivered", () -> d.reports.contains("delivered " + op.msgId));
        settle();
        // retry_16 holds the start time of the delivery retry series and is emptied once the
        // delivery succeeds.
        assertEquals("", pref("retry_16"));
    }

    /** A failed result report (task 11) is sent again with the result, without applying twice. */
    @Test
    public void failedResultReportIsRetriedWithItsResult() throws Exception {
        DmServer.Device d = registered();
        server.fail("report/lock");
        DmServer.Op op = server.lock();
        await("report retry", () -> alarm("com.samsung.android.rlc.REPORT_RETRY") != null);
        assertEquals("Locked", rlc().getRLCStatus());
        // The lock was applied on the phone, but the failed report leaves the server's op result
        // unset; the retry must send the kept result instead of applying the lock a second time.
        assertNull(op.result);
        server.fail(null);
        fire("com.samsung.android.rlc.REPORT_RETRY");
        await("reported", () -> "0".equals(op.result));
        assertEquals("Locked", d.state);
    }
}
