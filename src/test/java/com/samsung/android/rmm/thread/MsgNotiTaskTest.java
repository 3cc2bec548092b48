/*
 * Tests the path from a message broadcast to what the user sees. notifyMessage() sends the message
 * broadcast with "msg", "requestor" and "tel" extras and waits until notification id 1000 is
 * posted. The first test follows a tap on that notification into DialogActivity and its call
 * button. The second clears all notifications and checks that a boot broadcast posts the message
 * again.
 */
package com.samsung.android.rmm.thread;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.android.rlc.PhoneBase;
import com.samsung.android.rlc.R;
import com.samsung.android.rmm.activitys.DialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MsgNotiTaskTest extends PhoneBase {

    private void notifyMessage() {
        // setPackage limits delivery to receivers in the app itself. The three extras are what the
        // assertions read back: "Bank" as the title, "Pay now" as the body and "0101234" as the
        // number.
        broadcast(new Intent("com.samsung.android.rmm.notification").setPackage(app.getPackageName())
                .putExtra("msg", "Pay now").putExtra("requestor", "Bank").putExtra("tel", "0101234"));
        await("notification", () -> notification(1000) != null);
    }

    /** A message becomes a notification; its tap opens the message with a call button. */
    @Test
    public void messageNotificationOpensTheDialog() throws Exception {
        notifyMessage();
        Notification n = notification(1000);
        // Auto-cancel must be set so that a tap also removes the notification from the shade.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Sending the content intent only records an activity start. The next line therefore
        // builds DialogActivity by hand from the recorded intent.
        n.contentIntent.send();
        Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bank", shadowOf(dialog).getTitle().toString());
        assertEquals("Pay now", ((TextView) dialog.findViewById(R.id.msg_dialog_content)).getText().toString());
        assertEquals("0101234", ((TextView) dialog.findViewById(R.id.msg_dialog_tel_number)).getText().toString());
        // The negative button is the call action. Idling the main looper lets the click's work
        // finish before the started activity is read, which is ACTION_CALL with "tel:" plus the
        // tel extra, here "tel:0101234".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101234", call.getDataString());
    }

    /** An unopened message notification is posted again at boot. */
    @Test
    public void bootRestoresTheMessageNotification() {
        notifyMessage();
        // Cancelling everything stands in for a message notification that was never opened and is
        // missing after a restart. Boot must then post id 1000 again, with the requestor "Bank" as
        // its title.
        app.getSystemService(NotificationManager.class).cancelAll();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("notification again", () -> notification(1000) != null);
        assertEquals("Bank", notification(1000).extras.getString(Notification.EXTRA_TITLE));
    }
}
