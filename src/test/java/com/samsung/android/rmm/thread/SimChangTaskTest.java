/*
 * Tests the notice shown when the SIM_ICCID_CHANGED broadcast arrives. With status "Normal" and a
 * requestor stored under "simReq", the broadcast starts DialogActivity, which shows the title, the
 * content and the requestor. Its positive button finishes the activity. With no status set,
 * nothing is started.
 */
package com.samsung.android.rmm.thread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.R;
import com.samsung.android.rmm.activitys.DialogActivity;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SimChangTaskTest extends PhoneBase {
    private static final String SIM = "com.samsung.action.SIM_ICCID_CHANGED";

    /** A new SIM in a phone under control shows the notice with the requestor. */
    @Test
    public void simChangeShowsTheNoticeWithTheRequestor() throws Exception {
        // "Normal" is what puts the phone under control here. Without it, the second test expects
        // no screen at all.
        new RemoteLockControlManager(app).setStatus("Normal");
        // The notice reads the requestor from secure storage under "simReq", and it must show
        // "Bank".
        rlc().setStringInSecure("simReq", "Bank");
        broadcast(new Intent(SIM));
        DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sim_change_title), shadowOf(dialog).getTitle().toString());
        // The content view is expected to hold the resource string with every space turned into
        // U+00A0, a no-break space. The expected value is built the same way, so a plain copy of
        // the string would not match.
        assertEquals(app.getString(R.string.sim_change_content).replace(' ', '\u00A0'),
                ((TextView) dialog.findViewById(R.id.sim_change_content)).getText().toString());
        assertEquals("Bank", ((TextView) dialog.findViewById(R.id.sim_change_requestor)).getText().toString());
        // The click's result is only visible after the main looper is idled, which is why the idle
        // comes before the isFinishing() check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** A phone under no control shows nothing. */
    @Test
    public void simChangeWithoutControlShowsNothing() throws Exception {
        broadcast(new Intent(SIM));
        // The broadcast alone is not enough to prove that nothing was shown. executorDone() runs
        // first, so the null check covers any start the SIM work could have made.
        executorDone();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
