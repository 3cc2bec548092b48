/*
 * Sends a device-status check to the server and acts on the reply. On success it stores the
 * returned RLC ID and registration status and starts the INIT task. On a verified not-supported
 * reply it releases protection, may clear the stored cert and registered IMEI, and starts the
 * not-supported task. Every other outcome schedules a backoff retry. The request body is built by
 * getCheckBody, carried in a Bundle under "body", encrypted by CertHandler and sent through
 * HttpRequestHandler. setRetry swaps in a freshly built body before each retry, so every attempt
 * re-reads the stored RLC ID or device IDs.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.service.RmmTask;
import com.samsung.android.rlc.util.DeviceUtil;
import com.samsung.android.rlc.util.HMACUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.util.RMMSupportCheck;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;
import com.samsung.android.rlc.vo.DeviceApiResponseVO;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class CheckRegistrationHandler {

    private final static String TAG = CheckRegistrationHandler.class.getName();

    /**
     * Precondition: the intent's extras must hold a DeviceApiRequestVO under "body", because these
     * first lines run outside any try block.
     */
    public static void run(Context context, Intent intent) {
        Log.d(TAG, "CheckDeviceStatusManager run");

        DeviceApiRequestVO reqApiBody = null;

        Bundle llBundle = intent.getExtras();
        Serializable requestBody = llBundle.getSerializable("body");
        reqApiBody = (DeviceApiRequestVO) requestBody;

        String url = PushUtil.getDMURL(context, "https://%s/dm/v1/dev/check5");

        CertHandler certHandler = new CertHandler();
        DeviceApiRequestVO encBody = null;

        try {
            // If encryption throws, a retry that deletes the cert is scheduled here and encBody
            // stays null.
            encBody = certHandler.encryptData(context, reqApiBody);
        } catch(Exception e) {
            Log.e(TAG, "Long term retry set , Exception: "+e.getMessage());
            setRetry(context, intent.getExtras(), true);
        }
        try {
            // Reached both when encryptData returned null and after it threw; in the second case
            // setRetry has already run once with cert deletion.
            if (encBody == null) {
                Log.d(TAG, "Cert body is null");
                setRetry(context, intent.getExtras(), false);
            } else {
                String RLCAppVer = PushUtil.getRLCClientVersionName(context);
                // The client version is set on the encrypted body, which is the one actually sent.
                encBody.setVer(RLCAppVer);

                HttpRequestHandler.RESPONSE pushCheckResp = HttpRequestHandler.httpRequest(context, encBody, url);

                // No response object at all is handled like a failed check: retry with cert
                // deletion.
                if (pushCheckResp != null) {
                    int statusCode = pushCheckResp.getHttpStatusCode();
                    DeviceApiResponseVO resBody = pushCheckResp.getResponseBean();

                    Log.d(TAG, "CheckDeviceStatusManager: " + pushCheckResp.getHttpStatusCode());
                    // mark that the check API has been called
                    PreferencesUtil.setString(context, "callcheckapi", "Y");

                    // Success stores the unhashed device IDs (the same false-argument call
                    // getCheckBody uses for its raw IDs) and then the server-assigned RLC ID with
                    // SUPPORTED status.
                    if (statusCode == Extra.DMApiInfo.DM_SUCCESS) {
                        RLCUtil.getInstance(context).setIMEIs(DeviceUtil.getDualSIMDeviceID(context, false));
                        String rlcId = resBody.getRlcId();
                        int regStatus = RLCUtil.SUPPORTED;

                        RLCUtil.getInstance(context).setRLCID(rlcId);
                        RLCUtil.getInstance(context).setRegiStatus(regStatus);

                        // An empty bank name leaves any previously stored "simReq" value
                        // untouched.
                        if (!TextUtils.isEmpty(resBody.getBankName())) {
                            RLCUtil.getInstance(context).setStringInSecure("simReq", resBody.getBankName());
                        }
                        // Clearing the retry_14 marker ends the RETRY_CHECK_DVC backoff chain that
                        // setRetry schedules.
                        PreferencesUtil.setString(context, "retry_14", "");

                        // INIT starts only after the ID and status above are stored.
                        RmmTask.startTask(context, null, RmmTask.INIT);
                    } else {
                        String strFirstCheck = PreferencesUtil.getString(context, "1stCheck");
                        Log.i(TAG, "First Check Flag : " + strFirstCheck);
                        // "1stCheck" is set on the first non-success reply, so boot-time recording
                        // and the check alarm happen only once while that preference persists.
                        if (TextUtils.isEmpty(strFirstCheck)) {
                            PreferencesUtil.setString(context, "1stCheck", "Y");

                            long bootTime = System.currentTimeMillis();
                            RLCUtil.getInstance(context).setStringInSecure("bootTime", String.valueOf(bootTime));
                            // Wall-clock time minus time since boot gives the wall-clock moment of
                            // boot, e.g. now 1,000,000 ms minus elapsed 400,000 ms stores 600,000.
                            PreferencesUtil.setString(context, "boot_time", String.valueOf(bootTime - SystemClock.elapsedRealtime()));

                            RMMSupportCheck.setCheckAlarm(context);
                        }

                        byte[] decodedResSignedData = Base64.decode(resBody.getData().getBytes(), Base64.NO_WRAP);
                        // A missing stored cert makes this line throw, which ends in the catch
                        // below and a retry.
                        byte[] decodedCert = Base64.decode(PreferencesUtil.getString(context, "cert").getBytes(), Base64.NO_WRAP);
                        // The signature is checked over the data field of the request that was
                        // sent, not over the plain body.
                        byte[] decodedSignedData = Base64.decode(encBody.getData().getBytes(), Base64.NO_WRAP);

                        // verify the signed response data against the stored certificate
                        HMACUtil.generatePublicKey(decodedCert);
                        boolean bIsVerify = HMACUtil.verify(decodedSignedData, decodedResSignedData);

                        Log.i(TAG, "verify signed Data : " + bIsVerify);

                        // All three conditions are required; any other non-success status or a
                        // failed verification falls to a retry with cert deletion.
                        if (decodedResSignedData != null && statusCode == Extra.DMApiInfo.DM_NOT_SUPPORT_DVC && bIsVerify) {
                            RmmTask.startTask(context, null, RmmTask.RLC_THEFT_PROTECTION_RELEASE);
                            // When the secure "3rd" flag is "Y" the cert and registered IMEI are
                            // kept.
                            if (!"Y".equals(RLCUtil.getInstance(context).getStringInSecure("3rd"))) {
                                PreferencesUtil.setString(context, "cert", "");
                                PreferencesUtil.setString(context, "registeredimei", "");
                            }

                            Log.d(TAG, "CheckDeviceStatusManager : not supported device ");
                            // Ends the RETRY_CHECK_DVC chain, as the success path does.
                            PreferencesUtil.setString(context, "retry_14", "");

                            Bundle dataBundle = new Bundle();
                            // The not-supported task gets clearOp false.
                            dataBundle.putBoolean("clearOp", false);
                            RmmTask.startTask(context, dataBundle, RmmTask.RLC_NOT_SUPPORT);
                        } else {
                            setRetry(context, intent.getExtras(), true);
                        }
                    }
                } else {
                    setRetry(context, intent.getExtras(), true);
                }
            }
        } catch (Exception e) {
            // Any exception, including from Base64 decoding or verification, leads to a retry with
            // cert deletion.
            Log.e(TAG, "Exception: "+e.getMessage());
            setRetry(context, intent.getExtras(), true);
        }
    }

    /**
     * Builds the initial Bundle that run expects, with the check body under "body".
     */
    public static Bundle makeCheckBundle(Context context) {
        Bundle llBundle = new Bundle();
        llBundle.putSerializable("body", getCheckBody(context));
        return llBundle;
    }

    /**
     * Chooses the identity to send: the stored RLC ID if it is non-empty, otherwise a device ID.
     * In both cases the token is HMACUtil.encryption with that ID as both arguments.
     */
    private static DeviceApiRequestVO getCheckBody(Context context) {
        String token = null;
        String RLCId =  RLCUtil.getInstance(context).getRLCID();

        boolean isUseDeviceId = false;
        if (TextUtils.isEmpty(RLCId)) {
            isUseDeviceId = true;
        }

        DeviceApiRequestVO requestVO = new DeviceApiRequestVO();

        if (isUseDeviceId) {
            Log.i(TAG, "Use device id instead of RLC");

            String[] hashedDeviceIds = DeviceUtil.getDualSIMDeviceID(context, true);
            String[] deviceIds = DeviceUtil.getDualSIMDeviceID(context, false);
            if(hashedDeviceIds != null) {
                try {
                    // The second slot is used only when its hash equals the stored registered
                    // IMEI; otherwise slot 0. Example: hashes [A, B] with registeredimei B give a
                    // token from deviceIds[1] and imeiHash B, while a one-element array always
                    // uses slot 0.
                    if (hashedDeviceIds.length > 1 && hashedDeviceIds[1].equals(PreferencesUtil.getString(context, "registeredimei"))) {
                        token = HMACUtil.encryption(deviceIds[1], deviceIds[1]);
                        requestVO.setImeiHash(hashedDeviceIds[1]);
                    } else {
                        token = HMACUtil.encryption(deviceIds[0], deviceIds[0]);
                        requestVO.setImeiHash(hashedDeviceIds[0]);
                    }

                } catch (SignatureException e) {
                    // On these crypto exceptions the token stays null and imeiHash is not set,
                    // because setImeiHash follows encryption.
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
            } else {
                // With no device IDs the body gets no identity, and its data becomes an empty
                // string below.
                token = null;
            }
        } else {
            Log.i(TAG, "There is RLC ID in secure area");
            try {
                token = HMACUtil.encryption(RLCId, RLCId);
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            // The RLC ID is set even when token creation failed.
            requestVO.setRlcId(RLCId);
        }

        Log.i(TAG, "Token : " + token);
        // Removes the platform line separator ("\n" on Android) from the token and turns a null
        // token into "", so the data field is never null.
        token = ( token != null ) ? token.replace(System.getProperty("line.separator") , "") : "";
        requestVO.setData(token);

        return requestVO;
    }

    /**
     * isDeleteCert clears the cert and registered IMEI before the RETRY_CHECK_DVC backoff, so the next
     * attempt starts without a stored certificate.
     */
    static void setRetry(Context context, Bundle bundle, boolean isDeleteCert) {
        Log.i(TAG, "[setRetry]");
        try {
            if (isDeleteCert) {
                PreferencesUtil.setString(context, "cert", "");
                PreferencesUtil.setString(context, "registeredimei", "");
            }
            // The retry carries a fresh body: encryptData wrote its result into the one just sent.
            bundle.putSerializable("body", getCheckBody(context));
            // The RETRY_CHECK_DVC type ties this retry to the retry_14 marker that a success or
            // not-supported reply clears.
            PushUtil.retryBackoff(context, bundle, PushUtil.RETRY_CHECK_DVC);

        } catch (Exception e) {
            // If building or scheduling fails, the error is only logged and no retry is scheduled.
            Log.e(TAG, "Exception: "+e.getMessage());
            e.printStackTrace();
        }
    }
}
