/*
 * Fetches from the DM server the command behind a push operation and turns it into the input of
 * the next step. run reads oprtId and msgId from the task extras and posts them with the RLC ID to
 * the command URL. On DM_SUCCESS it packs cmd, oprtId, cert and nonce into a JSONObject and
 * returns CompleteHandler.makeCompleteBundle of it. A failed or missing answer, or any exception,
 * gives null, and this class starts no retry itself.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;
import com.samsung.android.rlc.vo.DeviceApiResponseVO;

import org.json.JSONObject;

/**
 * Asks the DM server for the operation of a push message (getCmd) and hands it to CompleteHandler.
 */
public class PrepareHandler {
    private final static String TAG = PrepareHandler.class.getName();

    /**
     * Returns the CompleteHandler bundle, or null when the command could not be fetched.
     */
    public static Bundle run(Context context, Intent intent) {
        Log.d(TAG, "RLC_PrepareHandler run");

        try {
            Bundle llBundle = intent.getExtras();
            DeviceApiRequestVO requestVO = new DeviceApiRequestVO();
            requestVO.setRlcId(RLCUtil.getInstance(context).getRLCID());
            // These keys are the ones PushMsgHandler puts in the RLC_PREPARE bundle.
            requestVO.setOprtId(llBundle.getString("oprtId"));
            requestVO.setMsgId(llBundle.getString("msgId"));

            String dmURL = PushUtil.getDMURL(context, Extra.DevInfo.DM_COMMAND_URL);
            HttpRequestHandler.RESPONSE response = HttpRequestHandler.httpRequest(context, requestVO, dmURL);

            if (response != null && response.getHttpStatusCode() == Extra.DMApiInfo.DM_SUCCESS) {
                DeviceApiResponseVO resBody = response.getResponseBean();
                Log.d(TAG, "RLC_PrepareHandler : " + resBody.getCmd());

                // org.json's put removes a key given a null value, so a field the server leaves
                // out is absent from the JSON, not stored as null.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(Extra.DMApiInfo.OPRT_CMD, resBody.getCmd());
                jsonObject.put(Extra.DMApiInfo.OPRT_ID, resBody.getOprtId());
                jsonObject.put(Extra.DMApiInfo.SVR_CERT, resBody.getCert());
                jsonObject.put(Extra.DMApiInfo.SVR_NONCE, resBody.getNonceSvr());
                return CompleteHandler.makeCompleteBundle(jsonObject, context);
            }
            Log.d(TAG, "RLC_PrepareHandler failed : " + (response == null ? "no response" : response.getHttpStatusCode()));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }
}
