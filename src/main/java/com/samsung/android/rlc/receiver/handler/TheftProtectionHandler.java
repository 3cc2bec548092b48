/*
 * Releases theft protection at the DM server. makeTheftBundle builds a body with the RLC ID and an
 * HMAC of it, or an empty body when there is no RLC ID. run acts only while
 * RMM_THEFT_PROTECTION_ENABLE is "Y": it encrypts the body through CertHandler and posts it to the
 * theft-token URL. Success clears the flag and the "retry_18" preference, so later runs return at
 * once. Failure, including a null encrypted body, hands the same bundle to the retry backoff.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.HMACUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;

/**
 * Releases theft protection at the DM server while the "theftptc" preference is "Y".
 */
public class TheftProtectionHandler {
    private final static String TAG = TheftProtectionHandler.class.getName();

    public static void run(Context context, Bundle bundle) {
        Log.d(TAG, "TheftProtectionHandler run");

        // Any value other than "Y", null included, means no release is pending.
        if (!"Y".equals(PreferencesUtil.getString(context, PreferencesUtil.RMM_THEFT_PROTECTION_ENABLE))) {
            Log.d(TAG, "No theft protection release pending");
            return;
        }

        try {
            DeviceApiRequestVO requestBean = (DeviceApiRequestVO) bundle.getSerializable("body");
            // Encrypts data with the DM cert, asking getCert5 first when none is stored; without an
            // RLC ID the phone is identified by its IMEI hash as for check5.
            DeviceApiRequestVO encBody = new CertHandler().encryptData(context, requestBean);

            HttpRequestHandler.RESPONSE response = null;
            // A null encrypted body sends nothing and counts as a failure, so it is retried like a
            // refused request.
            if (encBody != null) {
                response = HttpRequestHandler.httpRequest(context, encBody, PushUtil.getDMURL(context, Extra.DevInfo.DM_THEFT_PTC_TOKEN_URL));
            }
            if (response != null && response.getHttpStatusCode() == Extra.DMApiInfo.DM_SUCCESS) {
                Log.d(TAG, "Theft protection release : SUCCESS");
                // The flag is cleared only after DM_SUCCESS, so a release stays pending across
                // failures.
                PreferencesUtil.setString(context, PreferencesUtil.RMM_THEFT_PROTECTION_ENABLE, "");
                PreferencesUtil.setString(context, "retry_18", "");
            } else {
                Log.d(TAG, "Theft protection release failed : " + (response == null ? "no response" : response.getHttpStatusCode()));
                PushUtil.retryBackoff(context, bundle, PushUtil.RETRY_THEFT_REPORT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public static Bundle makeTheftBundle(Context context) {
        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", getTheftBody(context));
        return llBundle;
    }

    private static DeviceApiRequestVO getTheftBody(Context context) {
        DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
        String rlcId = RLCUtil.getInstance(context).getRLCID();

        if (!TextUtils.isEmpty(rlcId)) {
            requestVO.setRlcId(rlcId);
            try {
                // The RLC ID is both the key and the message of the HMAC. If the HMAC fails, data
                // stays unset and the body is still returned with only the ID.
                requestVO.setData(HMACUtil.encryption(rlcId, rlcId));
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
        return requestVO;
    }
}
