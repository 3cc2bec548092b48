package com.samsung.android.rlc.service;

import android.content.Intent;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        RmmTask.startTask(app, null, RmmTask.FCM_PUSH_REG);
        assertNull(ReflectionHelpers.getStaticField(RmmTask.class, "rmmTask"));

        ShadowSystemProperties.override("ro.security.vaultkeeper.feature", "1");
        new RemoteLockControlManager(app).setStatus("Prenormal");
        assertTrue(RmmTask.checkRmmEnable(app));
        assertEquals("Y", pref("theftptc"));
        ShadowSystemProperties.override("ro.csc.feature.CscFeature_Common_SupportRmm", "false");
        assertTrue(RmmTask.checkRmmEnable(app));

        rlc().setStringInSecure("3rd", "Y");
        rlc().setRegiStatus(RLCUtil.NOT_SUPPORTED);
        assertFalse(RmmTask.checkRmmEnable(app));

        rlc().setStringInSecure("3rd", null);
        assertTrue(RmmTask.checkRmmEnable(app));
        Files.write(new File(app.getFilesDir(), "secure_area.json").toPath(), "broken".getBytes());
        assertFalse(RmmTask.checkRmmEnable(app));
    }

    private void handle(Intent task) {
        ReflectionHelpers.callInstanceMethod(RmmTask.getInstance(app), "handleIntent", ClassParameter.from(Intent.class, task));
    }

    /** Once cleared, only clear (and registration-receiver) tasks run. */
    @Test
    public void clearedPhoneRunsOnlyClearTasks() {
        rlc().setRLCID("rid");
        Intent notSupported = new Intent().putExtra("type", RmmTask.RLC_NOT_SUPPORT).putExtra("clearOp", false);
        handle(notSupported);
        assertTrue(PreferencesUtil.isRlcClear(app));
        assertEquals(RLCUtil.NOT_SUPPORTED, rlc().getRegiStatus());

        rlc().setRegiStatus(RLCUtil.SUPPORTED);
        handle(notSupported);
        handle(new Intent().putExtra("type", RmmTask.INIT));
        assertEquals(RLCUtil.SUPPORTED, rlc().getRegiStatus());
        assertNull(pref("factoryReset"));

        handle(new Intent().putExtra("type", RmmTask.RLC_CLEAR));
        assertEquals("", rlc().getRLCID());
    }
}
