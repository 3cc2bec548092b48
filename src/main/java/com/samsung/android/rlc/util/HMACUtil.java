/*
 * Computes Base64 HMAC-SHA256 tags and verifies RSA-PSS signatures with SHA-256 against a public
 * key taken from an X.509 certificate. generatePublicKey stores that key in a static field, and
 * verify reads it, so verify returns false until a certificate has been loaded. The cached key is
 * shared by every caller in the process.
 */
package com.samsung.android.rlc.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACUtil
{
    private final static String TAG = HMACUtil.class.getName();
    private final static String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    private static final String BASE_SIGN_ALGORITHM = "SHA256withRSA/PSS";
    /**
     * Written only by generatePublicKey and read by verify, it keeps the last successfully parsed
     * key.
     */
    private static RSAPublicKey publicKey = null;

    private static String toHexString(byte[] bytes)
    {
        Formatter formatter = new Formatter();

        for (byte b : bytes)
        {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

    public static String encryption(String base64step1, String key) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException
    {
        // getBytes() without a charset uses the platform default encoding for both key and
        // message.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA256_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
        mac.init(signingKey);
        try
        {
            // NO_WRAP keeps the tag on one line; only a failure here returns null, while errors
            // from getInstance or init propagate to the caller.
            return new String(Base64.encode(mac.doFinal(base64step1.getBytes()),Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static RSAPublicKey generatePublicKey(byte[] keyBytes)
    {
        try
        {
            // Null or empty input, or a certificate that fails to parse, leaves the previously
            // cached key in place and returns it, which is null if none was ever loaded.
            if (keyBytes != null && keyBytes.length > 0)
            {
                Log.i(TAG, "generatePublicKey : "+ keyBytes.length);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                publicKey = (RSAPublicKey) cf.generateCertificate(new ByteArrayInputStream(keyBytes)).getPublicKey();
            }
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        return publicKey;
    }


    public static boolean verify(byte[] pDataBytes, byte[] pNewSignBytes) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException
    {
        // Without a loaded key the result is false, without an exception.
        if(publicKey == null)
        {
            return false;
        }

        Signature sig = Signature.getInstance(BASE_SIGN_ALGORITHM);
        sig.initVerify(publicKey);
        sig.update(pDataBytes);
        return sig.verify(pNewSignBytes);
    }
}
