package com.samsung.android.rlc.receiver.handler;

import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;

import org.junit.Test;

import stub.host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CheckRegistrationHandlerTest extends PhoneBase {

    /**
     * The server refuses the phone with a signed 403; the phone verifies it, marks itself
     * not supported, stops, and (first failed check) sets the second and third check alarms.
     */
    @Test
    public void verifiedRefusalMakesThePhoneNotSupported() throws Exception {
        server.enrol(Phone.IMEI1, "Bank");
        server.refuse();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("not supported", () -> rlc().getRegiStatus() == RLCUtil.NOT_SUPPORTED);
        assertTrue(PreferencesUtil.isRlcClear(app));
        // "Y" marks the first failed check, which is what arms the second and third alarms.
        assertEquals("Y", pref("1stCheck"));
        // The cert is dropped together with the RLC id.
        assertEquals("", pref("cert"));
        assertNotNull(alarm("com.samsung.android.rlc.SECOND_CHECK_DEVICE"));
        assertNotNull(alarm("com.samsung.android.rlc.THIRD_CHECK_DEVICE"));
        assertEquals("", rlc().getRLCID());
    }

    /** A phone the server does not know gets no check5 at all, only the check retry (type 14). */
    @Test
    public void unknownPhoneRetriesTheCheck() {
        // The server has not enrolled this phone, so check5 never goes out.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("check retry", () -> alarm("com.samsung.android.rlc.CHECK_DEVICE_STATUS_RETRY") != null);
        settle();
        assertTrue(server.takeLog().stream().noneMatch(l -> l.contains("check5")));
        // One failure doubled the 180000 ms start to 360000 ms.
        assertEquals(360000, PreferencesUtil.getRetryBackoff(app, "check_backoff"));
        // A retried check is not a failed one, so 1stCheck stays unset.
        assertNull(pref("1stCheck"));
    }
}
