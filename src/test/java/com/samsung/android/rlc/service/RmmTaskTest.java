/*
 * Tests RmmTask's static support gate and its task dispatch. checkRmmEnable is probed by changing
 * system properties and the lock service's secure values one at a time. startTask is shown to
 * create no task while the gate is closed. Once the phone is cleared, startTask drops tasks that
 * are not clear tasks.
 */
package com.samsung.android.rlc.service;

import android.os.Bundle;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RmmTaskTest extends PhoneBase {

    /**
     * The support gate: vaultkeeper "1" before all; the CSC feature, kept once seen; not a phone
     * already judged by the third check; a lock service that answers. Prenormal arms theft release.
     */
    @Test
    public void supportGate() throws Exception {
        ShadowSystemProperties.override("ro.security.vaultkeeper.feature", "0");
        assertFalse(RmmTask.checkRmmEnable(app));
        // With the gate closed, the static rmmTask field stays null, showing that no task was
        // created.
        RmmTask.startTask(app, null, RmmTask.FCM_PUSH_REG);
        assertNull(ReflectionHelpers.getStaticField(RmmTask.class, "rmmTask"));

        ShadowSystemProperties.override("ro.security.vaultkeeper.feature", "1");
        new RemoteLockControlManager(app).setStatus("Prenormal");
        assertTrue(RmmTask.checkRmmEnable(app));
        assertEquals("Y", pref("theftptc"));
        // Turning the CSC feature off after a passing check no longer closes the gate, because the
        // earlier pass was kept.
        ShadowSystemProperties.override("ro.csc.feature.CscFeature_Common_SupportRmm", "false");
        assertTrue(RmmTask.checkRmmEnable(app));

        // The third-check marker and NOT_SUPPORTED are set together; with both present the gate
        // closes.
        rlc().setStringInSecure("3rd", "Y");
        rlc().setRegiStatus(RLCUtil.NOT_SUPPORTED);
        assertFalse(RmmTask.checkRmmEnable(app));

        rlc().setStringInSecure("3rd", null);
        assertTrue(RmmTask.checkRmmEnable(app));
        // Overwriting the secure area file with text that is not JSON leaves the lock service
        // unable to answer, which closes the gate.
        Files.write(new File(app.getFilesDir(), "secure_area.json").toPath(), "broken".getBytes());
        assertFalse(RmmTask.checkRmmEnable(app));
    }

    /** Once cleared, a not-supported task and INIT are dropped: only clear tasks run. */
    @Test
    public void clearedPhoneRunsOnlyClearTasks() {
        Bundle notSupported = new Bundle();
        notSupported.putBoolean("clearOp", false);
        RmmTask.startTask(app, notSupported, RmmTask.RLC_NOT_SUPPORT);
        settle();
        assertTrue(PreferencesUtil.isRlcClear(app));
        assertEquals(RLCUtil.NOT_SUPPORTED, rlc().getRegiStatus());

        // After the clear, the status is set back to SUPPORTED; the repeated task and INIT must
        // leave both it and factoryReset untouched, showing that they were dropped.
        rlc().setRegiStatus(RLCUtil.SUPPORTED);
        RmmTask.startTask(app, notSupported, RmmTask.RLC_NOT_SUPPORT);
        RmmTask.startTask(app, null, RmmTask.INIT);
        settle();
        assertEquals(RLCUtil.SUPPORTED, rlc().getRegiStatus());
        assertNull(pref("factoryReset"));
    }
}
