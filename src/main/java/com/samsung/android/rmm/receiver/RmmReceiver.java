/*
 * Routes the app's own blink and notification broadcasts to background work. onReceive builds a
 * BlinkTask for the three blink actions or a MsgNotiTask for the two notification actions, then
 * hands it to the shared single-thread executor, so the task runs after onReceive returns. Any
 * other action is ignored.
 */
package com.samsung.android.rmm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rmm.thread.BlinkTask;
import com.samsung.android.rmm.thread.MsgNotiTask;
import com.samsung.android.rmm.thread.RmmThreadExecutor;

public class RmmReceiver extends BroadcastReceiver {
    private static final String TAG = RmmReceiver.class.getName();

    private static final String BLINK_START			= "com.samsung.android.rmm.blink";
    private static final String BLINK_STOP			= "com.samsung.android.rmm.blink_stop";
    private static final String NOTI_START			= "com.samsung.android.rmm.notification";
    /**
     * Public, and equal to MsgNotiTask.INTENT_NOTI_CANCELED, so both classes match the same cancel
     * action.
     */
    public static final String NOTI_CANCEL			= "com.samsung.android.rmm.NOTI_CANCELED";
    private static final String BLINK_TIME_OUT		= "com.samsung.android.rmm.blink_timeout";

    @Override
    public void onReceive(Context context, Intent intent) {
        BlinkTask blinkTask;
        MsgNotiTask notiTask;

        // A null intent or action ends here, before any equals call on the action could throw.
        if (null == intent || null == intent.getAction()) {
            Log.w(TAG, "intent or intent.getAction() is null");
            return ;
        }

        String strAction = intent.getAction();
        Log.d(TAG, "intent: " + strAction);

        if (strAction.equals(BLINK_START) || strAction.equals(BLINK_STOP) || strAction.equals(BLINK_TIME_OUT)){
            blinkTask = new BlinkTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(blinkTask);
        }else if(strAction.equals(NOTI_START) || strAction.equals(NOTI_CANCEL)){
            notiTask = new MsgNotiTask(context, intent);
            RmmThreadExecutor.getExecutor().execute(notiTask);
        }

    }
}
