/*
 * Registers the push token of one push type with the MG server. makeMgRegistrationBundle builds
 * the bundle a task carries: a DeviceApiRequestVO with the RLC ID, the token stored for that type
 * and the client version, plus the push type. run posts that body. On 200 it records the
 * registration with the returned delivery address, clears the MG backoff and its retry preference,
 * and stores the running version. Any other status, or no answer, hands the intent to the MG
 * backoff. Exceptions are only logged.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;

import java.io.Serializable;

public class MgRegistrationHandler {
    private final static String TAG = MgRegistrationHandler.class.getName();

    public static void run(Context context, Intent intent) {
        Log.d(TAG, "MgRegistrationHandler run");

        try {
            Bundle llBundle = intent.getExtras();
            // run expects the extras that makeMgRegistrationBundle made; missing extras throw and
            // end in the catch.
            Serializable serializable = llBundle.getSerializable("body");
            DeviceApiRequestVO requestBean = (DeviceApiRequestVO) serializable;
            String pushType = llBundle.getString("pushType");

            HttpRequestHandler.RESPONSE response = HttpRequestHandler.httpRequest(context, requestBean, PushUtil.getMGRegisterURL(context));
            // Only 200 counts as success here; other handlers in this package compare with
            // DM_SUCCESS instead.
            if (response != null && response.getHttpStatusCode() == 200) {
                String mgAddr = response.getResponseBean().getMgAddr();
                Log.d(TAG, "MG registered : " + pushType + ", delivery url : " + mgAddr);
                PreferencesUtil.markMGRegistered(context, pushType, mgAddr);
                PreferencesUtil.clearFCMMgRegistrationBackoff(context);
                PreferencesUtil.setString(context, "retry_13", "");
                // DeviceUtil.versionChanged compares this with the running version at boot.
                RLCUtil.getInstance(context).setStringInSecure(RLCUtil.PKG_VER, PushUtil.getRLCClientVersionName(context));
            } else {
                Log.d(TAG, "MG registration failed : " + (response == null ? "no response" : response.getHttpStatusCode()));
                // The whole intent goes to the backoff, so the retry carries the same body and
                // push type.
                PushUtil.retryMgBackOff(context, intent, pushType);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    public static Bundle makeMgRegistrationBundle(Context context, String pushType) {
        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", getMgRegistrationBody(context, pushType));
        llBundle.putString("pushType", pushType);
        return llBundle;
    }

    private static DeviceApiRequestVO getMgRegistrationBody(Context context, String pushType) {
        DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
        requestVO.setRlcId(RLCUtil.getInstance(context).getRLCID());
        // The token is read when the bundle is built, so a retry resends the token stored at that
        // time.
        requestVO.setToken(PreferencesUtil.getRegistrationID(context, pushType));
        requestVO.setVer(PushUtil.getRLCClientVersionName(context));
        return requestVO;
    }
}
