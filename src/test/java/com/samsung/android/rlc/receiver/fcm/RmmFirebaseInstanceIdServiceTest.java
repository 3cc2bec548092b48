/*
 * Checks how the phone registers for pushes at the MG server. A boot whose registration fails
 * leaves the phone unregistered and the stored backoff doubled from 180000 to 360000 ms. A token
 * refresh on a freshly created service then registers the phone and stores the delivery URL built
 * from the stub server's port. It also resets the backoff to 180000.
 */
package com.samsung.android.rlc.receiver.fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class RmmFirebaseInstanceIdServiceTest extends PhoneBase {

    /**
     * A failed MG registration backs off; a new FCM token registers the phone at the server
     * with its delivery URL and resets the backoff.
     */
    @Test
    public void newTokenRegistersThePhoneForPushes() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        // Failing the register call makes the boot registration arm its retry alarm instead of
        // succeeding.
        server.fail("register");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("MG retry", () -> alarm("com.samsung.android.rlc.FCM_MG_REGISTRATION_REQUEST_RETRY") != null);
        settle();
        assertFalse(PreferencesUtil.isMGRegistered(app, "FCM"));
        assertEquals(360000, PreferencesUtil.getRetryBackoff(app, "fcm_mg_registration_backoff"));

        server.fail(null);
        // Robolectric builds and creates the service so onTokenRefresh runs with a real context;
        // it is called directly rather than waiting for FCM.
        Robolectric.buildService(RmmFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        await("registered", () -> PreferencesUtil.isMGRegistered(app, "FCM"));
        settle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), d.token);
        assertEquals("https://localhost:" + server.port() + "/mg/v1/push/deliveryreport", PushUtil.getDeliveryURL(app));
        assertEquals(180000, PreferencesUtil.getRetryBackoff(app, "fcm_mg_registration_backoff"));
        // PKG_VER in the secure area is written as part of the successful registration.
        assertNotNull(rlc().getStringInSecure("PKG_VER"));
    }
}
