/*
 * Checks how a package-replaced broadcast treats a stored RLC id while the lock service status is
 * "Normal". A 38-character id leads to an initialize broadcast with oprtType "4". A 42-character
 * id leads to no initialize broadcast at all.
 */
package com.samsung.android.rmm.thread;

import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PackageReplaceTaskTest extends PhoneBase {
    private static final String INIT = "com.samsung.android.rmm.initialize";

    /** After an update, a stored RLC id shorter than 40 initializes the phone again. */
    @Test
    public void shortRlcIdAfterUpdateInitializes() throws Exception {
        new RemoteLockControlManager(app).setStatus("Normal");
        // The id is 38 characters long (16 + 16 + 6), which is under the length of 40.
        rlc().setRLCID("0123456789abcdef0123456789abcdef012345");
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        await("initialize", () -> !sent(INIT).isEmpty());
        // Only the first initialize broadcast is checked, and its oprtType must be "4".
        assertEquals("4", sent(INIT).get(0).getStringExtra("oprtType"));
    }

    /** A full RLC id is kept. */
    @Test
    public void fullRlcIdIsKept() throws Exception {
        new RemoteLockControlManager(app).setStatus("Normal");
        // The id is 42 characters long (16 + 16 + 10), so it is at least 40 and must be kept.
        rlc().setRLCID("0123456789abcdef0123456789abcdef0123456789");
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // An empty list proves nothing until the work started by the broadcast is over, so
        // executorDone() comes before the check.
        executorDone();
        assertTrue(sent(INIT).isEmpty());
    }
}
