/*
 * Reports to the DM server a blink ended by PIN. makeUnlockReportBundle sets UNLOCK_REPORT to "Y"
 * and builds a body with the RLC ID. run rebuilds that body when it is missing, computes an HMAC
 * of the RLC ID keyed by itself, encrypts it with the stored "cert" through the lock service, and
 * posts it. Success clears UNLOCK_REPORT and "retry_17"; failure hands the bundle to the retry
 * backoff.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.HMACUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;

/**
 * Reports a blink unlocked by PIN. The "unlock_report" preference stays "Y" until the server
 * accepted it, so BootHandler starts it again after a reboot.
 */
public class UnlockReportHandler {
    private final static String TAG = UnlockReportHandler.class.getName();

    public static void run(Context context, Intent intent) {
        Log.d(TAG, "UnlockReportHandler run");

        try {
            Bundle llBundle = intent.getExtras();
            // BootHandler starts this task without a body.
            if (llBundle == null || llBundle.getSerializable("body") == null) {
                // Building the bundle here also sets UNLOCK_REPORT to "Y" again.
                llBundle = makeUnlockReportBundle(context);
            }
            DeviceApiRequestVO requestBean = (DeviceApiRequestVO) llBundle.getSerializable("body");

            String rlcId = requestBean.getRlcId();
            String hmac = HMACUtil.encryption(rlcId, rlcId);
            // The certificate is read and decoded on each run, so a retry encrypts with the
            // certificate stored at that time.
            byte[] cert = Base64.decode(PreferencesUtil.getString(context, "cert").getBytes(), Base64.NO_WRAP);
            // The encrypted HMAC replaces any data from an earlier run, since it is set again on
            // every run.
            requestBean.setDataByte(RLCUtil.getInstance(context).encryptData(hmac.getBytes(), cert));

            HttpRequestHandler.RESPONSE response = HttpRequestHandler.httpRequest(context, requestBean, PushUtil.getDMURL(context, Extra.DevInfo.DM_PIN_UNLOCK_URL));
            if (response != null && response.getHttpStatusCode() == Extra.DMApiInfo.DM_SUCCESS) {
                Log.d(TAG, "Unlock report : SUCCESS");
                PreferencesUtil.setString(context, PreferencesUtil.UNLOCK_REPORT, "");
                PreferencesUtil.setString(context, "retry_17", "");
            } else {
                Log.d(TAG, "Unlock report failed : " + (response == null ? "no response" : response.getHttpStatusCode()));
                // llBundle may be the one built above, so the retry always carries a body.
                PushUtil.retryBackoff(context, llBundle, PushUtil.RETRY_UNLOCK_REPORT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public static Bundle makeUnlockReportBundle(Context context) {
        // The flag is set before any request, so a report cut off by a reboot is still pending
        // when BootHandler checks it.
        PreferencesUtil.setString(context, PreferencesUtil.UNLOCK_REPORT, "Y");

        DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
        requestVO.setRlcId(RLCUtil.getInstance(context).getRLCID());

        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", requestVO);
        return llBundle;
    }
}
