package com.samsung.android.service.RemoteLockControl;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * Stand-in for the phone's secure-area remote lock service, which on the phone keeps its state in
 * the secure element. This one keeps the same state in files/secure_area.json of the app, so it
 * survives restarts: the lock status string, the client's data (a JSON string it does not read),
 * and the one operation prepared and not yet completed. Like the secure element it only encrypts
 * to the server's certificate and changes the status when the server's signature over the
 * prepared nonce checks out; what the status and the client data mean is up to the caller.
 */
public class RemoteLockControlManager {

    private static final String FILE_NAME = "secure_area.json";
    private static final String STATUS = "status";
    private static final String CLIENT_DATA = "clientData";
    private static final String PENDING_CERT = "pendingCert";
    private static final String PENDING_NONCE = "pendingNonce";
    private static final String PENDING_OP = "pendingOp";
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    // Conscrypt's name: MGF1 with SHA-256 and a 32-byte salt.
    private static final String SIGNATURE = "SHA256withRSA/PSS";

    // One file for every instance, so reads and writes of all instances go one at a time.
    private static final Object LOCK = new Object();

    private final Context mContext;

    public RemoteLockControlManager(Context context) {
        mContext = context;
    }

    /**
     * The current status, "" when none was ever set.
     */
    public String query() throws RemoteLockControlException {
        return load().optString(STATUS, "");
    }

    public void setStatus(String status) throws RemoteLockControlException {
        store(STATUS, status);
    }

    /**
     * The client's data as it was set, "" when none was set.
     */
    public String getClientData() throws RemoteLockControlException {
        return load().optString(CLIENT_DATA, "");
    }

    public void setClientData(String json) throws RemoteLockControlException {
        store(CLIENT_DATA, json);
    }

    /**
     * Encrypts data to the public key of the X.509 certificate given in DER bytes.
     */
    public byte[] encryptData(byte[] data, byte[] cert) throws RemoteLockControlException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(cert));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RemoteLockControlException("encryptData failed : " + e);
        }
    }

    /**
     * Keeps the operation pending until complete() and returns, encrypted to the certificate,
     * "op|Base64(nonceSvr)|rlcId" for the server to check.
     */
    public byte[] prepare(byte[] cert, byte[] nonceSvr, byte[] rlcId, int op) throws RemoteLockControlException {
        byte[] blob;
        try {
            String nonce = Base64.encodeToString(nonceSvr, Base64.NO_WRAP);
            String plain = op + "|" + nonce + "|" + new String(rlcId, StandardCharsets.UTF_8);
            blob = encryptData(plain.getBytes(StandardCharsets.UTF_8), cert);

            synchronized (LOCK) {
                JSONObject area = load();
                area.put(PENDING_CERT, Base64.encodeToString(cert, Base64.NO_WRAP));
                area.put(PENDING_NONCE, nonce);
                area.put(PENDING_OP, op);
                save(area);
            }
        } catch (RemoteLockControlException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteLockControlException("prepare failed : " + e);
        }
        return blob;
    }

    /**
     * Sets the status and ends the pending operation only when token is the server's signature
     * over the pending nonce; false when it is not, or nothing is pending.
     */
    public boolean complete(byte[] token, String status) throws RemoteLockControlException {
        synchronized (LOCK) {
            JSONObject area = load();
            String cert = area.optString(PENDING_CERT, "");
            String nonce = area.optString(PENDING_NONCE, "");
            if (cert.isEmpty() || nonce.isEmpty() || token == null) {
                return false;
            }

            boolean verified;
            try {
                Signature sig = Signature.getInstance(SIGNATURE);
                sig.initVerify(publicKey(Base64.decode(cert, Base64.NO_WRAP)));
                sig.update(Base64.decode(nonce, Base64.NO_WRAP));
                verified = sig.verify(token);
            } catch (java.security.SignatureException e) {
                // a token that is not a signature of the key's size at all
                verified = false;
            } catch (Exception e) {
                throw new RemoteLockControlException("complete failed : " + e);
            }
            if (!verified) {
                return false;
            }

            put(area, STATUS, status);
            area.remove(PENDING_CERT);
            area.remove(PENDING_NONCE);
            area.remove(PENDING_OP);
            save(area);
            return true;
        }
    }

    private static PublicKey publicKey(byte[] cert) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
    }

    private static void put(JSONObject area, String key, String value) throws RemoteLockControlException {
        try {
            // a null value removes the key
            area.put(key, value);
        } catch (Exception e) {
            throw new RemoteLockControlException(e.toString());
        }
    }

    private void store(String key, String value) throws RemoteLockControlException {
        synchronized (LOCK) {
            JSONObject area = load();
            put(area, key, value);
            save(area);
        }
    }

    private File file() {
        return new File(mContext.getFilesDir(), FILE_NAME);
    }

    private JSONObject load() throws RemoteLockControlException {
        synchronized (LOCK) {
            File file = file();
            if (!file.exists()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RemoteLockControlException("secure area unreadable : " + e);
            }
        }
    }

    private void save(JSONObject area) throws RemoteLockControlException {
        try {
            Files.write(file().toPath(), area.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RemoteLockControlException("secure area not written : " + e);
        }
    }
}
