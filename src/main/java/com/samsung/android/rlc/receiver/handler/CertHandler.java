/*
 * Builds the encrypted body of a device API request. encryptData uses the certificate and IMEI
 * hash saved in preferences. If either is missing, it first calls the DM getCert5 endpoint with a
 * body from getCertBody, then stores the returned certificate, IMEI hash and sorted retry
 * intervals. The request data is then encrypted with the Base64-decoded certificate through
 * RLCUtil. With an RLC ID the body is returned at that point; otherwise a device ID whose hash
 * matches the IMEI hash supplies an HMAC value that replaces the encrypted data. Null is returned
 * when no certificate is available, no device ID matches, encryption yields null, or an exception
 * reaches the outer catch.
 */
package com.samsung.android.rlc.receiver.handler;

import android.content.Context;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.rlc.util.DeviceUtil;
import com.samsung.android.rlc.util.HMACUtil;
import com.samsung.android.rlc.util.Log;
import com.samsung.android.rlc.util.PreferencesUtil;
import com.samsung.android.rlc.util.PushUtil;
import com.samsung.android.rlc.util.RLCUtil;
import com.samsung.android.rlc.vo.DeviceApiRequestVO;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlException;

import java.util.List;

/*
 * Requests the encryption certificate from the DM server and encrypts request data with it.
 */
public class CertHandler {
    private static final String TAG = CertHandler.class.getName();

    /**
     * Fills in and returns the same body object it was given, or returns null. As side effects it
     * may write the cert, registeredimei, retry interval and backoff preferences.
     */
    public DeviceApiRequestVO encryptData(final Context context, DeviceApiRequestVO body) {
        Log.d(TAG, "[getEncrytedData]");
        String imeiHash = "";

        try {
            String cert = PreferencesUtil.getString(context, "cert");
            String savedImeiHash = PreferencesUtil.getString(context, "registeredimei");
            imeiHash = savedImeiHash;
            String rlcID = RLCUtil.getInstance(context).getRLCID();
            // A fresh certificate request is made if either value is missing; when both are saved,
            // no network call is made.
            if (TextUtils.isEmpty(cert) || TextUtils.isEmpty(imeiHash)) {
                HttpRequestHandler.RESPONSE response = HttpRequestHandler
                        .httpRequest(context, this.getCertBody(context),
                                PushUtil.getDMURL(context, "https://%s/dm/v1/dev/getCert5"));
                // A null response bean throws here, and the outer catch then makes the method
                // return null.
                List<String> interval = response.getResponseBean().getRetryIntervalList();
                if (interval != null) {
                    try {
                        // With exactly two entries, the smaller is stored first: ["7","3"] saves
                        // retryInterval1="3" and retryInterval2="7". Any other count stores -1 for
                        // both keys.
                        if (interval.size() == 2) {
                            if (Long.parseLong(interval.get(0)) < Long.parseLong(interval.get(1))) {
                                PreferencesUtil.setString(context, "retryInterval1", String.valueOf(interval.get(0)));
                                PreferencesUtil.setString(context, "retryInterval2", String.valueOf(interval.get(1)));
                            } else {
                                PreferencesUtil.setString(context, "retryInterval1", String.valueOf(interval.get(1)));
                                PreferencesUtil.setString(context, "retryInterval2", String.valueOf(interval.get(0)));
                            }
                        } else {
                            PreferencesUtil.setString(context, "retryInterval1", String.valueOf(-1));
                            PreferencesUtil.setString(context, "retryInterval2", String.valueOf(-1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "Exception : " + e.toString());
                        // parseLong runs before either key is written, so on a non-numeric entry
                        // both keys get the ThirdDay and SeventhDay defaults together.
                        PreferencesUtil.setString(context, "retryInterval1", String.valueOf(Extra.RMMCheck.ThirdDay));
                        PreferencesUtil.setString(context, "retryInterval2", String.valueOf(Extra.RMMCheck.SeventhDay));
                    }
                } else {
                    Log.d(TAG, "Interval is null so use default value");
                    PreferencesUtil.setString(context, "retryInterval1", String.valueOf(Extra.RMMCheck.ThirdDay));
                    PreferencesUtil.setString(context, "retryInterval2", String.valueOf(Extra.RMMCheck.SeventhDay));
                }

                // The certificate is saved as returned. An empty value leaves the next check
                // false, so the method returns null, and the next call asks the server again.
                cert = response.getResponseBean().getCert();
                PreferencesUtil.setString(context, "cert", cert);

                imeiHash = response.getResponseBean().getImeiHash();
                Log.d(TAG, "Received IMEI : " + imeiHash);

                // Only a non-empty hash from the server replaces the saved one and is set on the
                // body; otherwise the previously saved hash, possibly empty, is used for the
                // device ID match below.
                if (!TextUtils.isEmpty(imeiHash)) {
                    PreferencesUtil.setString(context, "registeredimei", imeiHash);
                    body.setImeiHash(imeiHash);
                } else {
                    imeiHash = savedImeiHash;
                }
            }

            if (!TextUtils.isEmpty(cert)) {
                Log.d(TAG, "To receive cert data success");
                // The stored certificate is a Base64 string, decoded here to the raw bytes that
                // encryptData expects.
                byte[] certByte = Base64.decode(cert.getBytes(), Base64.NO_WRAP);
                byte[] dataByte = ("").getBytes();
                try {
                    // On failure, dataByte stays an empty array rather than null, so the body
                    // still carries empty data. Both backoffs are set to BACKOFF_MAX_VALUE.
                    dataByte = RLCUtil.getInstance(context).encryptData(body.getData().getBytes(), certByte);
                } catch (RemoteLockControlException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Exception in RMMManager : " + e.toString());
                    PreferencesUtil.setRetryBackoff(context, "check_backoff", PreferencesUtil.BACKOFF_MAX_VALUE);
                    PreferencesUtil.setRetryBackoff(context, "fcm_backoff", PreferencesUtil.BACKOFF_MAX_VALUE);
                }

                // dataByte is null only if encryptData itself returned null; in that case the
                // method returns null.
                if (dataByte != null) {
                    body.setDataByte(dataByte);

                    // With an RLC ID, the encrypted request data is enough; the IMEI step below
                    // runs only for devices without one.
                    if (!TextUtils.isEmpty(rlcID)) {
                        return body;
                    }

                    TelephonyManager tm = DeviceUtil.getTelephonyManagerWithException(context);

                    // set imei
                    tm.getPhoneCount();
                    // These IDs are hashed with getHashString before comparison, whereas
                    // getCertBody sends the IDs from getDualSIMDeviceID(context, true) directly as
                    // hashes.
                    String[] deviceID = DeviceUtil.getDualSIMDeviceID(context, false);
                    if (deviceID != null){
                        for (String imei : deviceID) {
                            // The first matching ID ends the method; when none matches, the loop
                            // finishes and the method returns null.
                            if (DeviceUtil.getHashString(imei).equals(imeiHash)) {
                                body.setImei(imeiHash);
                                try {
                                    // The IMEI hash is passed as both arguments to
                                    // HMACUtil.encryption; that result, encrypted with the
                                    // certificate, replaces the request data in dataByte.
                                    String encytResultIMEI = HMACUtil.encryption(imeiHash, imeiHash);
                                    if(encytResultIMEI == null || TextUtils.isEmpty(encytResultIMEI)) {
                                        Log.d(TAG, "Encrypted IMEI is null");
                                        return null;
                                    }
                                    dataByte = RLCUtil.getInstance(context).encryptData(encytResultIMEI.getBytes(), certByte);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    PreferencesUtil.setRetryBackoff(context, "check_backoff", PreferencesUtil.BACKOFF_MAX_VALUE);
                                    PreferencesUtil.setRetryBackoff(context, "fcm_backoff", PreferencesUtil.BACKOFF_MAX_VALUE);
                                    Log.d(TAG, "Exception in RMMManager : " + e.toString());
                                }

                                body.setDataByte(dataByte);
                                return body;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception : " + e.toString());
        }

        Log.d(TAG, "getCert returns null");
        return null;
    }

    /**
     * Identifies the device by its RLC ID when one is stored, otherwise by up to two IMEI hashes;
     * in both cases it adds the client version, model and CSC sales code.
     */
    private static DeviceApiRequestVO getCertBody(final Context context) {
        String rlcid = RLCUtil.getInstance(context).getRLCID();

        boolean useDeviceId = false;
        if (TextUtils.isEmpty(rlcid)) {
            useDeviceId = true;
        }

        DeviceApiRequestVO body = new DeviceApiRequestVO();

        if (useDeviceId) {
            Log.i(TAG, "Use device id instead of RLC");
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String[] imeiHash = DeviceUtil.getDualSIMDeviceID(context, true);
            Log.i(TAG, "IMEI Len : "+ imeiHash.length);
            Log.i(TAG, "IMEI value  : "+ imeiHash[0]);
            if (imeiHash != null) {
                if(imeiHash[0] != null) {
                    // The first SIM's hash is set only when that entry is non-null.
                    body.setImeiHash(imeiHash[0]);
                }
            }

            // A second SIM's hash goes to imeiHash2 only when the array has more than one entry
            // and that entry is non-null.
            if (imeiHash !=null && imeiHash.length > 1) {
                if (imeiHash[1] != null) {
                    body.setImeiHash2(imeiHash[1]);
                }
            }
        } else {
            Log.i(TAG, "There is RLC ID in secure area");
            body.setRlcId(rlcid);
        }

        // version name , model name, CSC name
        body.setVer(PushUtil.getRLCClientVersionName(context));
        body.setModel(Build.MODEL);
        body.setCsc(SemSystemProperties.get("ro.csc.sales_code"));

        return body;
    }
}
