/*
 * Entry point for push payloads. handleMsg splits the message, drops a msgId already seen for the
 * same push type through PushFilterDBHandler, and then queues two tasks in this order:
 * DELIVERY_REPORT with RCV_0000 for the message, then RLC_PREPARE with oprtId and msgId. Malformed
 * or repeated messages return before any task starts, and database errors go to the caller.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.db.PushFilterDBHandler;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;

/**
 * Takes a push message "C01|<msgId>|<oprtId>", drops repeats, starts the delivery report and the
 * operation.
 */
public class PushMsgHandler {
    private final static String TAG = PushMsgHandler.class.getName();

    public static void handleMsg(Context context, String message, String pushType) throws Exception {
        Log.d(TAG, "handleMsg : " + pushType);

        if (TextUtils.isEmpty(message)) {
            Log.w(TAG, "push message is empty");
            return;
        }

        String[] msg = message.split(Extra.PushMSG.DELIMITER);
        // Fields after the third are ignored. Fewer than three fields, or a first field other than
        // C01, stop here.
        if (msg.length < 3 || !Extra.PushMSG.C01.equals(msg[0])) {
            Log.w(TAG, "unknown push message : " + message);
            return;
        }
        String msgId = msg[1];
        String oprtId = msg[2];

        if (new PushFilterDBHandler(context).isSameMessageID(msgId, pushType)) {
            Log.d(TAG, "same message id, ignored : " + msgId);
            return;
        }

        // The receipt is reported before the operation is prepared, and it does not depend on the
        // outcome of the preparation.
        RmmTask.startTask(context, DeliveryReportHandler.makeDeliveryReportBundle(context, msgId, Extra.Error.RCV_0000, pushType), RmmTask.DELIVERY_REPORT);

        Bundle llBundle = new Bundle();
        llBundle.putString("oprtId", oprtId);
        llBundle.putString("msgId", msgId);
        RmmTask.startTask(context, llBundle, RmmTask.RLC_PREPARE);
    }
}
