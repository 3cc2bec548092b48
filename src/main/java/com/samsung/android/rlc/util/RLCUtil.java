package com.samsung.android.rlc.util;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.rlc.common.Extra;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlException;
import com.samsung.android.service.RemoteLockControl.RemoteLockControlManager;

import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * The app's view of the secure-area lock service. The service keeps the RLC status; every other
 * secure value (RLC id, registration flag, IMEIs, blink data, check flags) is a key of one flat
 * JSON object kept as the service's client data.
 */
public class RLCUtil {

    private static final String TAG = RLCUtil.class.getName();

    /**
     * Stored as "Y" and "N". getRegiStatus gives -1 when neither is stored.
     */
    public static final int SUPPORTED = 1;
    public static final int NOT_SUPPORTED = 0;
    /**
     * Client-data key for the app version recorded at MG registration.
     */
    public static final String PKG_VER = "PKG_VER";

    private static final String BLINK_PASS = "blinkPass";

    private static RLCUtil mInstance = null;

    private final Context mContext;
    private final RemoteLockControlManager mManager;

    private RLCUtil(Context context) {
        mContext = context;
        mManager = new RemoteLockControlManager(context);
    }

    /**
     * One instance per application context; all state is in the lock service, so a new one
     * after a new application context loses nothing.
     */
    public static synchronized RLCUtil getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity; a different application context replaces the cached instance.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new RLCUtil(appContext);
        }
        return mInstance;
    }

    /**
     * The status the lock service reports, "" when it has none or cannot be read.
     */
    public String getRLCStatus() {
        try {
            String status = mManager.query();
            return status == null ? "" : status;
        } catch (RemoteLockControlException e) {
            Log.e(TAG, "[getRLCStatus] Exception : " + e.toString());
            return "";
        }
    }

    /**
     * The value under key in the client data, null when absent.
     */
    public String getStringInSecure(String key) {
        try {
            JSONObject data = getClientData();
            // JSONObject.getString also returns non-string values in their text form.
            return data.has(key) ? data.getString(key) : null;
        } catch (Exception e) {
            Log.e(TAG, "[getStringInSecure] Exception : " + e.toString());
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setStringInSecure(String key, String value) {
        // Reads, changes and rewrites the whole client data. The method lock covers only this
        // instance, and a failure anywhere leaves the stored data unchanged.
        try {
            JSONObject data = getClientData();
            data.put(key, value);
            mManager.setClientData(data.toString());
        } catch (Exception e) {
            Log.e(TAG, "[setStringInSecure] Exception : " + e.toString());
        }
    }

    public String getRLCID() {
        return getStringInSecure(Extra.RlcInfo.RLC_ID);
    }

    public void setRLCID(String rlcId) {
        setStringInSecure(Extra.RlcInfo.RLC_ID, rlcId);
    }

    /**
     * SUPPORTED for "Y", NOT_SUPPORTED for "N", -1 when nothing is stored.
     */
    public int getRegiStatus() {
        String status = getStringInSecure(Extra.RlcInfo.REG_STATUS);
        if (Extra.RlcInfo.REGISTERED.equals(status)) {
            return SUPPORTED;
        } else if (Extra.RlcInfo.NOT_REGISTERED.equals(status)) {
            return NOT_SUPPORTED;
        }
        return -1;
    }

    public void setRegiStatus(int status) {
        // Any value other than SUPPORTED stores NOT_REGISTERED.
        setStringInSecure(Extra.RlcInfo.REG_STATUS, status == SUPPORTED ? Extra.RlcInfo.REGISTERED : Extra.RlcInfo.NOT_REGISTERED);
    }

    public void setIMEIs(String[] imeis) {
        if (imeis == null || imeis.length == 0) {
            Log.d(TAG, "[setIMEIs] no imei");
            return;
        }
        // Only the first two IMEIs are stored, and an empty array stores nothing.
        setStringInSecure(Extra.RlcInfo.IMEI_1, imeis[0]);
        if (imeis.length > 1) {
            setStringInSecure(Extra.RlcInfo.IMEI_2, imeis[1]);
        }
    }

    /**
     * The stored IMEIs, one per phone (two at most); null when one of them is not stored.
     */
    public String[] getIMEI(int phoneCount) {
        String imei1 = getStringInSecure(Extra.RlcInfo.IMEI_1);
        if (TextUtils.isEmpty(imei1)) {
            return null;
        }
        // A phoneCount of 0 or 1 asks only for the first IMEI.
        if (phoneCount > 1) {
            String imei2 = getStringInSecure(Extra.RlcInfo.IMEI_2);
            if (TextUtils.isEmpty(imei2)) {
                return null;
            }
            return new String[] {imei1, imei2};
        }
        return new String[] {imei1};
    }

    public byte[] encryptData(byte[] data, byte[] cert) throws RemoteLockControlException {
        return mManager.encryptData(data, cert);
    }

    public byte[] prepareRlc(byte[] cert, byte[] nonceSvr, byte[] rlcId, int cmd) throws RemoteLockControlException {
        return mManager.prepare(cert, nonceSvr, rlcId, cmd);
    }

    /**
     * Completes the prepared operation with the server's token, which moves the status to the
     * one the command leads to. False for an unknown command or a token the service refuses.
     */
    public boolean completeRlc(byte[] token, String cmd) {
        // Unlocking and activating both lead to the normal status.
        String status = null;
        if (Extra.RlcInfo.RLC_OPR_LOCK.equals(cmd)) {
            status = Extra.RlcInfo.RLC_LOCKED;
        } else if (Extra.RlcInfo.RLC_OPR_UNLOCK.equals(cmd)) {
            status = Extra.RlcInfo.RLC_NORMAL;
        } else if (Extra.RlcInfo.RLC_OPR_BLINK.equals(cmd)) {
            status = Extra.RlcInfo.RLC_BLINKED;
        } else if (Extra.RlcInfo.RLC_OPR_COMPLETE.equals(cmd)) {
            status = Extra.RlcInfo.RLC_COMPLETED;
        } else if (Extra.RlcInfo.RLC_OPR_ACTIVE.equals(cmd)) {
            status = Extra.RlcInfo.RLC_NORMAL;
        }

        if (status == null) {
            Log.d(TAG, "[completeRlc] Unknown command : " + cmd);
            return false;
        }

        try {
            boolean ret = mManager.complete(token, status);
            Log.d(TAG, "[completeRlc] " + cmd + " : " + ret);
            return ret;
        } catch (RemoteLockControlException e) {
            Log.e(TAG, "[completeRlc] Exception : " + e.toString());
            return false;
        }
    }

    /**
     * Ends the blink state only for the right PIN: the stored blinkPass is the SHA-256 digest of
     * the PIN read as a default-charset string, the form BlinkActivity compares.
     */
    public void unlockBlink(String passcode) {
        try {
            // The passcode is checked only while the service reports Blink.
            if (TextUtils.isEmpty(passcode) || !Extra.RlcInfo.RLC_BLINKED.equals(getRLCStatus())) {
                Log.d(TAG, "[unlockBlink] Not blinked or no passcode");
                return;
            }

            String blinkPass = getStringInSecure(BLINK_PASS);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String hash = new String(md.digest(passcode.getBytes("UTF-8")));

            // A phone with no stored blinkPass is never unlocked by this.
            if (!TextUtils.isEmpty(blinkPass) && blinkPass.equals(hash)) {
                mManager.setStatus(Extra.RlcInfo.RLC_NORMAL);
                Log.d(TAG, "[unlockBlink] Unlocked");
            } else {
                Log.d(TAG, "[unlockBlink] Wrong passcode");
            }
        } catch (Exception e) {
            Log.e(TAG, "[unlockBlink] Exception : " + e.toString());
        }
    }

    /**
     * Whether the lock service answers.
     */
    public boolean isRMMEnable() {
        try {
            mManager.query();
            return true;
        } catch (RemoteLockControlException e) {
            Log.e(TAG, "[isRMMEnable] Exception : " + e.toString());
            return false;
        }
    }

    /**
     * Throws when the lock service cannot be queried.
     */
    public boolean checkRMMFunctions() throws Exception {
        // Unlike isRMMEnable, the failure reaches the caller, so this never returns false.
        mManager.query();
        return true;
    }

    /**
     * Asks the lock service for the status again after boot; the service itself keeps the lock.
     */
    public void bindToLockListener() {
        Log.d(TAG, "[bindToLockListener] RLC Status : " + getRLCStatus());
    }

    private JSONObject getClientData() throws Exception {
        String data = mManager.getClientData();
        // Null or empty client data reads as an empty object. Malformed JSON throws, which
        // getStringInSecure turns into null and setStringInSecure into no write.
        return TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
    }
}
