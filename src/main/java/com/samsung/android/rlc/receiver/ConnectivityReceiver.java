package com.samsung.android.rlc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.Log;

/**
 * Registered by RmmTask.regConnReceiver once check-device or MG-registration retries reach the
 * longest backoff. When the network is connected again it unregisters itself and runs the boot
 * work (device check, MG registration) again at once. The sticky state delivered by the
 * registration itself is left alone.
 */
public class ConnectivityReceiver
extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.w(TAG, "intent or intent.getAction() is not connectivity");
            return;
        }
        // The receiver is registered while the network may already be up, so the replayed
        // broadcast shows no change in connectivity.
        if (isInitialStickyBroadcast()) {
            Log.d(TAG, "Initial sticky broadcast, wait for a change");
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Log.d(TAG, "Network is not connected");
            return;
        }
        Log.d(TAG, "Network is connected, start pending task");
        // Unregistering before INIT is queued keeps later connectivity broadcasts from starting
        // the boot work a second time.
        RmmTask.unregConnReceiver(context.getApplicationContext());
        RmmTask.startTask(context, null, RmmTask.INIT);
    }
}
