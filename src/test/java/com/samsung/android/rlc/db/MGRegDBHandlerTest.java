package com.samsung.android.rlc.db;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MGRegDBHandlerTest extends PhoneBase {

    /**
     * The MG registration store: registered only as "Y", with its delivery URL (else the MG host's
     * default path); one value per key.
     */
    @Test
    public void registrationStore() {
        String mg = "https://localhost:" + server.port() + "/mg/v1/push/deliveryreport";
        assertFalse(PreferencesUtil.isMGRegistered(app, "FCM"));
        assertEquals(mg, PushUtil.getDeliveryURL(app));
        PreferencesUtil.markMGRegistered(app, "FCM", "https://mg.example/deliver");
        assertTrue(PreferencesUtil.isMGRegistered(app, "FCM"));
        assertEquals("https://mg.example/deliver", PushUtil.getDeliveryURL(app));
        PreferencesUtil.unmarkMGRegistered(app, "FCM");
        assertFalse(PreferencesUtil.isMGRegistered(app, "FCM"));

        PreferencesUtil.setRegistraionID(app, "token1", "FCM");
        PreferencesUtil.setRegistraionID(app, "token2", "FCM");
        assertEquals("token2", PreferencesUtil.getRegistraionID(app, "FCM"));
        assertEquals(180000, PreferencesUtil.getRetryBackoff(app, "fcm_backoff"));
    }
}
