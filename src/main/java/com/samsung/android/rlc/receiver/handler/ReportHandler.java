/*
 * Second half of an operation. makeReportBundle turns the server's answer into a bundle: a request
 * body with the RLC ID and oprtId, plus cmd and token, and for Blinking the blink fields. run
 * applies that bundle once through apply, then posts the result to the report URL for the command.
 * apply stores the blink data, completes the operation in the lock service with the Base64-decoded
 * token, and sends the blink start or stop broadcast. The "applied" flag in the bundle separates
 * the one-time change from the report, which failures hand to the retry backoff.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;
import com.samsung.android.rlc.vo.DeviceApiResponseVO;

/**
 * Applies the server's answer to an operation on the phone, once, and reports the result.
 */
public class ReportHandler {
    private final static String TAG = ReportHandler.class.getName();

    /**
     * These names are both the bundle keys makeReportBundle fills and the secure-storage keys
     * apply writes for Blinking.
     */
    private static final String[] BLINK_KEYS = {"blinkMsg", "blinkTel", "blinkReq", "blinkInt", "blinkPass"};

    /**
     * Returns true once the report was accepted. A bundle marked "applied" only sends the report
     * again.
     */
    public static boolean run(Context context, Bundle bundle) {
        Log.d(TAG, "RLC_ReportHandler run");

        if (bundle == null) {
            return false;
        }

        try {
            DeviceApiRequestVO requestBean = (DeviceApiRequestVO) bundle.getSerializable("body");
            String cmd = bundle.getString("cmd");

            // The result and the flag go into the same bundle before the report is sent. If that
            // bundle is run again after a failed report, the lock service is not asked to complete
            // twice, and the first result ("0" success, "1" failure) is what gets reported.
            if (!bundle.getBoolean("applied", false)) {
                boolean result = apply(context, bundle, cmd);
                Log.d(TAG, "RLC_ReportHandler " + cmd + " result : " + result);
                requestBean.setResultDev(result ? "0" : "1");
                bundle.putSerializable("body", requestBean);
                bundle.putBoolean("applied", true);
            }

            // A cmd outside these five keeps the empty path, and the report is still posted to
            // whatever getDMURL builds from "".
            String urlPath = "";
            if (cmd.equals("Activating")) {
                urlPath = Extra.DevInfo.DM_ACTIVATE_REPORT_URL;
            } else if (cmd.equals("Unlocking")) {
                urlPath = Extra.DevInfo.DM_UNLOCK_REPORT_URL;
            } else if (cmd.equals("Locking")) {
                urlPath = Extra.DevInfo.DM_LOCK_REPORT_URL;
            } else if (cmd.equals("Completing")) {
                urlPath = Extra.DevInfo.DM_COMPLETE_REPORT_URL;
            } else if (cmd.equals("Blinking")) {
                urlPath = Extra.DevInfo.DM_BLINK_REPORT_URL;
            }

            HttpRequestHandler.RESPONSE response = HttpRequestHandler.httpRequest(context, requestBean, PushUtil.getDMURL(context, urlPath));
            if (response != null && response.getHttpStatusCode() == Extra.DMApiInfo.DM_SUCCESS) {
                Log.d(TAG, "RLC_ReportHandler : SUCCESS");
                // The "retry_15" preference is reset only on an accepted report.
                PreferencesUtil.setString(context, "retry_15", "");
                return true;
            }

            Log.d(TAG, "RLC_ReportHandler failed : " + (response == null ? "no response" : response.getHttpStatusCode()));
            // The bundle passed on already carries "applied" and resultDev, so a failed report
            // never undoes or repeats the change on the phone.
            PushUtil.retryBackoff(context, bundle, PushUtil.RETRY_RESULT_REPORT);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Changes the status through the lock service with the server's token.
     */
    private static boolean apply(Context context, Bundle bundle, String cmd) {
        RLCUtil rlcUtil = RLCUtil.getInstance(context);

        // The blink values are stored before completion, so they stay stored even when the service
        // refuses the token. A null value removes its key.
        if (cmd.equals("Blinking")) {
            for (String key : BLINK_KEYS) {
                rlcUtil.setStringInSecure(key, bundle.getString(key));
            }
        }

        // The status is read before completion so that leaving the Blink status can be detected
        // afterwards.
        String statusBefore = rlcUtil.getRLCStatus();
        String token = bundle.getString("token");
        boolean result = false;
        try {
            // An empty token is passed as null, not as an empty array. A thrown exception leaves
            // result false, which is then reported as "1".
            result = rlcUtil.completeRlc(TextUtils.isEmpty(token) ? null : Base64.decode(token.getBytes(), Base64.NO_WRAP), cmd);
        } catch (Exception e) {
            Log.e(TAG, "Exception in RMMManager : " + e.toString());
        }

        if (result && cmd.equals("Blinking")) {
            // The status sent is the one after completion. The broadcast goes only to this
            // package, for all users.
            Intent intent = new Intent(Extra.RlcInfo.RMM_BLINK_OPR);
            intent.putExtra("blinkMsg", bundle.getString("blinkMsg"));
            intent.putExtra("reqTel", bundle.getString("blinkTel"));
            intent.putExtra("requestor", bundle.getString("blinkReq"));
            intent.putExtra("interval", bundle.getString("blinkInt"));
            intent.putExtra("status", rlcUtil.getRLCStatus());
            intent.setPackage("com.samsung.android.rlc");
            context.sendBroadcastAsUser(intent, UserHandle.ALL);
        } else if (result && cmd.equals("Locking")) {
            rlcUtil.bindToLockListener();
        }
        // Another operation that takes a blinking phone out of Blink ends the blink screen, as a
        // PIN unlock does.
        if (result && !cmd.equals("Blinking") && "Blink".equals(statusBefore)) {
            Intent blinkStopIntent = new Intent("com.samsung.android.rmm.blink_stop");
            blinkStopIntent.setPackage("com.samsung.android.rlc");
            context.sendBroadcastAsUser(blinkStopIntent, UserHandle.ALL, "com.samsung.android.permission.RMM_INIT");
        }
        return result;
    }

    public static Bundle makeReportBundle(Context context, DeviceApiResponseVO resBody, String cmd) {
        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", getReportBody(context, resBody));
        llBundle.putString("cmd", cmd);
        llBundle.putString("token", resBody.getToken());

        if (cmd.equals("Blinking")) {
            llBundle.putString("blinkMsg", resBody.getMessage());
            llBundle.putString("blinkTel", resBody.getTel());
            llBundle.putString("blinkReq", resBody.getRequestor());
            llBundle.putString("blinkInt", resBody.getInterval());
            // The stored form BlinkActivity and RLCUtil.unlockBlink compare with: the raw SHA-256
            // bytes read as a String.
            llBundle.putString("blinkPass", resBody.getPinByte() == null ? "" : new String(resBody.getPinByte()));
        }
        return llBundle;
    }

    /**
     * Holds only the RLC ID and oprtId; run adds resultDev once apply has run.
     */
    private static DeviceApiRequestVO getReportBody(Context context, DeviceApiResponseVO resBody) {
        DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
        requestVO.setRlcId(RLCUtil.getInstance(context).getRLCID());
        requestVO.setOprtId(resBody.getOprtId());
        return requestVO;
    }
}
