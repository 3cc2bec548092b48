/*
 * Sends delivery reports for received pushes and retries them with backoff.
 * makeDeliveryReportBundle builds the request (RLC ID, message ID, push type, error code and
 * current status) and stores it with "pushType" in a Bundle. run posts that request to the
 * delivery URL. Status 200 or 400 ends the chain by clearing retry_16. Any other status, or no
 * response, schedules RETRY_DELIVERY_REPORT while the stored "delivery_backoff" stays within
 * BACKOFF_MAX_VALUE.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeliveryReportApiRequestVO;

import java.io.Serializable;

public class DeliveryReportHandler {
    private final static String TAG = DeliveryReportHandler.class.getName();

    private static final int REPORT_SUCCESS = 200;
    /**
     * Treated the same as success: the server already has this report.
     */
    private static final int REPORT_ALREADY = 400;

    public static void run(Context context, Intent intent) {
        Log.d(TAG, "DeliverReportManager run");

        try {
            Bundle llBundle = intent.getExtras();
            Serializable serializable = llBundle.getSerializable("body");
            DeliveryReportApiRequestVO requestBean = (DeliveryReportApiRequestVO) serializable;
            String pushType = llBundle.getString("pushType");

            // The URL is fetched before the push-type check, although an empty type then returns
            // unused.
            String dmURL = PushUtil.getDeliveryURL(context);

            // Without a push type, nothing is sent and no retry is scheduled.
            if(TextUtils.isEmpty(pushType)) {
                Log.w(TAG, "unrecognized push type!! delivery repory ignored!!");
                return;
            }

            HttpRequestHandler.RESPONSE response = HttpRequestHandler.httpRequest(context, requestBean, dmURL);
            if(response != null) {
                if(!(response.getHttpStatusCode() == REPORT_ALREADY || response.getHttpStatusCode() == REPORT_SUCCESS)) {
                    // retry unless the report succeeded or was already reported
                    int retryTime = PreferencesUtil.getRetryBackoff(context, "delivery_backoff");
                    // Retries stop once the stored backoff exceeds BACKOFF_MAX_VALUE (20 hours), after
                    // which the report is dropped.
                    if(retryTime <= PreferencesUtil.BACKOFF_MAX_VALUE) {
                        Log.d(TAG, "PUSH_DELIVERY_REPORT - retry-alarm: " + retryTime);
                        // The same extras, body included, are re-sent on the retry.
                        PushUtil.retryBackoff(context, intent.getExtras(), PushUtil.RETRY_DELIVERY_REPORT);
                    }
                } else {
                    // Only success and already-reported replies reach here, and their delivery
                    // bean supplies the logged error code.
                    Log.d(TAG, "PUSH_DELIVERY_REPORT RESULT : " + response.getResponseDeliveryBean().getErrorCode());
                    // Clearing retry_16 ends the RETRY_DELIVERY_REPORT backoff chain.
                    PreferencesUtil.setString(context, "retry_16", "");
                }
            } else {
                // No response at all follows the same capped retry rule as an unexpected status.
                int retryTime = PreferencesUtil.getRetryBackoff(context, "delivery_backoff");
                if(retryTime <= PreferencesUtil.BACKOFF_MAX_VALUE) {
                    Log.d(TAG, "PUSH_DELIVERY_REPORT - retry-alarm: " + retryTime);
                    PushUtil.retryBackoff(context, intent.getExtras(), PushUtil.RETRY_DELIVERY_REPORT);
                }
            }
        } catch(Exception e) {
            // Exceptions are only logged, so no retry is scheduled for them.
            Log.e(TAG, "Exception: "+e.getMessage());
        }
    }

    /**
     * Throws when no RLC ID is stored, so the caller gets no bundle and no report is queued.
     */
    public static Bundle makeDeliveryReportBundle(Context context, String msgId, String errorCode, String pushType) throws Exception {
        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", getDeliveryReportBody(context, msgId, errorCode, pushType));
        llBundle.putString("pushType", pushType);
        return llBundle;
    }

    public static DeliveryReportApiRequestVO getDeliveryReportBody(Context context, String msgId, String errorCode, String pushType) throws Exception {
        String rlcId = RLCUtil.getInstance(context).getRLCID();
        // Only null is rejected; an empty RLC ID still produces a request.
        if (rlcId == null) {
            throw new Exception("Device ID is null.");
        }

        DeliveryReportApiRequestVO requestVO = new DeliveryReportApiRequestVO();
        requestVO.setMessageId(msgId);
        requestVO.setRlcId(rlcId);
        requestVO.setPushType(pushType);
        requestVO.setErrorCode(errorCode);
        requestVO.setErrorDescription(getDeliveryErrorDescription(context, errorCode));

        // A null or empty status is reported as "init".
        if(TextUtils.isEmpty(RLCUtil.getInstance(context).getRLCStatus())) {
            requestVO.setRlcStsCode("init");
        } else {
            requestVO.setRlcStsCode(RLCUtil.getInstance(context).getRLCStatus());
        }
        Log.v(TAG, "deliverReportPUSH: " + requestVO.toString());
        return requestVO;
    }


    /**
     * get ErrorDescription of Delivery report; the error code itself is used as the description.
     */
    private static String getDeliveryErrorDescription(Context context, String errorCode) {
        return errorCode;
    }
}
