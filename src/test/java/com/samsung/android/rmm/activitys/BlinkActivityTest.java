/*
 * Drives the blink screen through Robolectric. open() sets the enable and interval preferences,
 * then starts the activity with the blink's texts. The tests cover the texts shown, OK dismissing
 * the screen and arming the blink_timeout alarm for the interval, and the PIN pad's digit, back
 * and OK keys. They also cover the hardware back key and the call button.
 */
package com.samsung.android.rmm.activitys;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.R;
import com.samsung.android.rmm.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlinkActivityTest extends PhoneBase {
    /**
     * The activity under test; open() sets it, and text() and press() read it.
     */
    private BlinkActivity a;

    private BlinkActivity open() {
        PreferencesUtil.setString(app, "rmm_blk_enable", "Y");
        // An interval of 30 seconds is what gives the 30000 ms alarm delay checked after OK.
        PreferencesUtil.setString(app, "rmm_blk_interval", "30");
        Intent i = new Intent(app, BlinkActivity.class).putExtra("requestor", "Bank")
                .putExtra("reqTel", "0101234").putExtra("blinkMsg", "Call us");
        return a = Robolectric.buildActivity(BlinkActivity.class, i).setup().get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A press and a release on a PIN pad key. */
    private void press(int... ids) {
        // Each key gets a down event, then an up event 50 ms later, so that each id counts as one
        // full tap.
        for (int id : ids) {
            View key = a.findViewById(id);
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    /** The screen shows the blink; OK dismisses it until the interval's alarm. */
    @Test
    public void blinkScreenShowsTheBlinkAndOkDismissesIt() {
        open();
        assertEquals("Call us", text(R.id.detail));
        assertEquals("Bank", text(R.id.bank));
        assertEquals("0101234", text(R.id.callnumber));
        a.findViewById(R.id.okay).performClick();
        assertTrue(a.isFinishing());
        // The alarm fires at the current elapsed time plus 30000 ms, the interval set in open().
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm("com.samsung.android.rmm.blink_timeout").triggerAtTime);
    }

    /** The PIN pad: digits add, back deletes, OK works only with digits and sends the PIN. */
    @Test
    public void pinPadSendsTheTypedPin() {
        open().findViewById(R.id.pin).performClick();
        // Trace: one adds 1, ten adds a digit that back then removes, and two adds 2, leaving 12.
        press(R.id.one, R.id.ten, R.id.back, R.id.two);
        assertEquals("12", text(R.id.passCode));
        assertTrue(a.findViewById(R.id.okayText).isEnabled());
        // Two backs empty the field, so OK is disabled and numok does nothing; then nine and numok
        // finish the screen and send passcode 9.
        press(R.id.back, R.id.back, R.id.numok);
        assertFalse(a.findViewById(R.id.okayText).isEnabled());
        assertFalse(a.isFinishing());
        press(R.id.nine, R.id.numok);
        assertTrue(a.isFinishing());
        assertEquals("9", sent("com.samsung.android.action.RMM_BLINK_UNLOCK").get(0).getStringExtra("passcode"));
    }

    /** The back key closes the PIN pad, dropping the digits, not the screen; the call button calls. */
    @Test
    public void backKeyClosesThePinPadAndCallButtonCalls() {
        open().findViewById(R.id.pin).performClick();
        // Opening the pad disables the screen's OK button; the back key below enables it again.
        assertFalse(a.findViewById(R.id.okay).isEnabled());
        press(R.id.one);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertEquals("", text(R.id.passCode));
        assertTrue(a.findViewById(R.id.okay).isEnabled());
        // The call button starts ACTION_CALL with a tel: URI built from the reqTel extra given in
        // open().
        a.findViewById(R.id.call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101234", call.getDataString());
    }
}
