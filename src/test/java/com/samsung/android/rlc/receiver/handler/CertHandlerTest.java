package com.samsung.android.rlc.receiver.handler;

import android.util.Base64;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import stub.host.Phone;
import stub.server.DmServer;
import stub.server.Keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CertHandlerTest extends PhoneBase {

    /**
     * getCert5's retry intervals are kept smaller first, the cert and IMEI hash are asked for
     * once, and a phone without RLC id sends its IMEI's HMAC encrypted to the cert.
     */
    @Test
    public void certAndRetryIntervalsAreKept() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        DeviceApiRequestVO enc = new CertHandler().encryptData(app, new DeviceApiRequestVO());
        // 259200000 ms is 3 days and 604800000 ms is 7 days. The smaller value goes to
        // retryInterval1.
        assertEquals("259200000", pref("retryInterval1"));
        assertEquals("604800000", pref("retryInterval2"));
        assertEquals(d.imeiHash, enc.getImei());
        // The data is NO_WRAP Base64 of bytes encrypted to the server's cert, so the server's key
        // opens it.
        byte[] data = server.keys().decrypt(Base64.decode(enc.getData(), Base64.NO_WRAP));
        // With no RLC id, the HMAC is built with the IMEI hash as both inputs.
        assertEquals(Keys.hmac(d.imeiHash, d.imeiHash), new String(data, StandardCharsets.UTF_8));
        server.takeLog();
        new CertHandler().encryptData(app, new DeviceApiRequestVO());
        // A second call asks the server for nothing, because the cert and hash are kept.
        assertTrue(server.takeLog().isEmpty());
    }

    /** An answer without interval list (a failed getCert5) keeps the default intervals, and no body. */
    @Test
    public void noIntervalListKeepsTheDefaults() throws Exception {
        server.enrol(Phone.IMEI1, "Bank");
        server.fail("getCert5");
        // The stale "1" shows that a failed fetch restores the defaults rather than leaving the
        // pref alone.
        PreferencesUtil.setString(app, "retryInterval1", "1");
        // Null means no request body is built.
        assertNull(new CertHandler().encryptData(app, new DeviceApiRequestVO()));
        assertEquals("259200000", pref("retryInterval1"));
        assertEquals("604800000", pref("retryInterval2"));
    }
}
