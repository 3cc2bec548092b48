package com.samsung.android.rmm.activitys;

import android.content.Intent;
import android.net.Uri;

import com.samsung.android.rlc.PhoneBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.host.Phone;
import stub.server.DmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitializeActivityTest extends PhoneBase {

    /** Job 11: the deep link sends the initialize broadcast, which checks the phone in. */
    @Test
    public void deepLinkInitializesThePhone() throws Exception {
        DmServer.Device d = server.enrol(Phone.IMEI1, "Bank");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rmm://initialize?oprtType=4"));
        assertTrue(Robolectric.buildActivity(InitializeActivity.class, link).setup().get().isFinishing());
        assertEquals("4", sent("com.samsung.android.rmm.initialize").get(0).getStringExtra("oprtType"));
        await("RLC id", () -> d.rlcId != null && d.rlcId.equals(rlc().getRLCID()));
    }
}
