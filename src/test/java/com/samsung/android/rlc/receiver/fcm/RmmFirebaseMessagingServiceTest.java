package com.samsung.android.rlc.receiver.fcm;

import android.app.Notification;
import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Collections;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RmmFirebaseMessagingServiceTest extends PhoneBase {

    /**
     * The server's push starts the operation; the phone fetches it, has the lock service
     * apply it with the server's token, reports the result and confirms the delivery.
     */
    @Test
    public void pushedLockLocksThePhoneAndIsReported() throws Exception {
        DmServer.Device d = registered();
        DmServer.Op op = server.lock();
        // "0" is the success result the phone reports. The lock is checked on both the phone and
        // the server.
        await("lock reported", () -> "0".equals(op.result));
        assertEquals("Locked", rlc().getRLCStatus());
        assertEquals("Locked", d.state);
        // The delivery report is separate from the result report and names the push's message id.
        await("delivery report", () -> d.reports.contains("delivered " + op.msgId));
    }

    /** A push whose message id came before is dropped. */
    @Test
    public void repeatedPushIsDropped() throws Exception {
        DmServer.Device d = registered();
        DmServer.Op op = server.activate();
        await("activated", () -> "0".equals(op.result));
        settle();
        // Empties the request log, so any request counted next comes from the repeated push.
        server.takeLog();
        // The push reuses the activation's message and operation ids, making it a repeat.
        Phone.fcm().send(d.token, Collections.singletonMap("message", "C01|" + op.msgId + "|" + op.oprtId));
        settle();
        // No request at all means the repeat was dropped before any fetch.
        assertTrue(server.takeLog().isEmpty());
    }

    /**
     * Blinking keeps the blink's texts and the PIN's digest and sends the blink to the screen; an
     * unlock by the server ends the blink as a PIN unlock does.
     */
    @Test
    public void pushedBlinkKeepsItsDataAndStartsTheBlink() throws Exception {
        registered();
        DmServer.Op op = server.blink("Call us", "0101234", "30", "1234");
        await("blink reported", () -> "0".equals(op.result));
        assertEquals("Blink", rlc().getRLCStatus());
        assertEquals("Call us", rlc().getStringInSecure("blinkMsg"));
        // Only the PIN's SHA-256 digest is kept, never the PIN itself.
        assertEquals(new String(MessageDigest.getInstance("SHA-256").digest("1234".getBytes("UTF-8"))),
                rlc().getStringInSecure("blinkPass"));
        // The blink intent carries the requestor and the interval to the screen.
        Intent blink = sent("com.samsung.android.rmm.blink").get(0);
        assertEquals("Bank", blink.getStringExtra("requestor"));
        assertEquals("30", blink.getStringExtra("interval"));
        // Notification 1001 is the blink's. It must appear before the server's unlock is tried.
        await("blink notification", () -> notification(1001) != null);

        DmServer.Op unlock = server.unlock();
        // The server's unlock must both report success and remove the blink notification.
        await("blink ended", () -> "0".equals(unlock.result) && notification(1001) == null);
        assertEquals("Normal", rlc().getRLCStatus());
    }

    /** Completing ends the service on the phone: not supported, and cleared. */
    @Test
    public void pushedCompleteClearsThePhone() throws Exception {
        registered();
        DmServer.Op op = server.complete();
        // The test waits on the clear flag, and settle then lets the result report finish.
        await("cleared", () -> PreferencesUtil.isRlcClear(app));
        settle();
        assertEquals("0", op.result);
        assertEquals("Completed", rlc().getRLCStatus());
        assertEquals(RLCUtil.NOT_SUPPORTED, rlc().getRegiStatus());
    }

    /** Messaging fetches the text and ends in the message notification, with no report. */
    @Test
    public void pushedMessageIsNotified() throws Exception {
        registered();
        DmServer.Op op = server.message("Pay now", null, "0101234");
        await("notification", () -> notification(1000) != null);
        Notification n = notification(1000);
        assertEquals("Bank", n.extras.getString(Notification.EXTRA_TITLE));
        // The big text is the message and the number joined by a newline.
        assertEquals("Pay now\n0101234", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // "fetched" means the server saw the fetch and no result report followed.
        assertEquals("fetched", op.result);
    }

    /** A 403 on a command clears the phone; the next push is dropped unasked. */
    @Test
    public void refusedCommandClearsAndLaterPushesAreDropped() throws Exception {
        DmServer.Device d = registered();
        // From here the server answers commands with 403.
        server.refuse();
        server.lock();
        await("not supported", () -> rlc().getRegiStatus() == RLCUtil.NOT_SUPPORTED);
        assertTrue(PreferencesUtil.isRlcClear(app));
        settle();
        server.takeLog();
        DmServer.Op op = server.unlock();
        settle();
        // Only POSTs are checked: once cleared, the phone answers the unlock push with nothing.
        assertTrue(server.takeLog().stream().noneMatch(l -> l.startsWith("POST")));
        // A null result means the server received no report.
        assertNull(op.result);
        // Clearing emptied the status.
        assertEquals("", rlc().getRLCStatus());
    }
}
