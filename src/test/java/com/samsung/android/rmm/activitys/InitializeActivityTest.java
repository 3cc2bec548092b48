/*
 * Opens the initialize deep link on a phone that is already registered. It checks the broadcast
 * the link sends and the re-check and re-registration that follow. The oprtType query value is
 * passed on as the broadcast's extra, and a value that is not a number is sent as -1.
 */
package com.samsung.android.rmm.activitys;

import android.content.Intent;
import android.net.Uri;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitializeActivityTest extends PhoneBase {

    /**
     * The deep link sends the initialize broadcast, which checks and registers the phone again;
     * an oprtType that is no number is sent as -1.
     */
    @Test
    public void deepLinkInitializesThePhone() throws Exception {
        DmServer.Device d = registered();
        settle();
        // Clears the request log so awaitRequests sees only the calls caused by the deep link.
        server.takeLog();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rmm://initialize?oprtType=4"));
        // The activity has finished itself by the end of setup, after sending the broadcast.
        assertTrue(Robolectric.buildActivity(InitializeActivity.class, link).setup().get().isFinishing());
        assertTrue(sent("com.samsung.android.rmm.initialize").stream().anyMatch(i -> "4".equals(i.getStringExtra("oprtType"))));
        awaitRequests("check5 -> 200", "register -> 200");
        await("registered", () -> PreferencesUtil.isMGRegistered(app, "FCM"));
        // After the re-check the phone still holds the RLC id the server issued at enrolment.
        assertEquals(d.rlcId, rlc().getRLCID());
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("rmm://initialize?oprtType=x"));
        assertTrue(Robolectric.buildActivity(InitializeActivity.class, link).setup().get().isFinishing());
        assertTrue(sent("com.samsung.android.rmm.initialize").stream().anyMatch(i -> "-1".equals(i.getStringExtra("oprtType"))));
    }
}
