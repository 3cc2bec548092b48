/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key is the UTF-8
 * bytes of a caller-supplied string, the IV is the static array below, and ciphertext travels as
 * Base64 text, so encryptAES output is decryptAES input. generateContentKey builds a per-device
 * key string by digesting a seed from SecureStringData joined to the prefixed ID from
 * DeviceUtil.getDeviceID. The methods keep no state, and each prints any exception and rethrows
 * it.
 */
package com.samsung.android.rlc.util;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto
{
    private static final String algorithm = "AES/CBC/PKCS5Padding"; // 알고리즘지정
    private static final String UTF = "UTF-8";
    /**
     * encryptAES and decryptAES both build their IvParameterSpec from this one array, so a
     * ciphertext decrypts only with this array and the same key string.
     */
    private static final byte[] iv = new byte[]{62,-75,1,69,-28,-8,117,63,8,-99,-97,87,59,99,-17,75};
    private final static String AESCrypto_Log = "AESCrypto";

    public static String decryptAES(String key, String value) throws Exception
    {
        try
        {
            Log.d(AESCrypto_Log, "decryptAES begin");
            byte[] rawBase64Data = value.getBytes(UTF);
            byte[] enc= Base64.decode(rawBase64Data, Base64.DEFAULT);
            if(enc == null)
            {
                return null;
            }

            AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // The key string's UTF-8 bytes are the AES key as they stand, so there must be 16, 24
            // or 32 of them or cipher.init throws.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(UTF), algorithm); // 지정알고리즘키

            Cipher cipher = Cipher.getInstance(algorithm); // 지정알고리즘
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(enc);
            String decStr = new String(encrypted,UTF);
            Log.d(AESCrypto_Log, "decryptAES end");
            return decStr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public static String encryptAES(String key, String value) throws Exception
    {
        try
        {
            Log.d(AESCrypto_Log, "encryptAES begin");
            AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(UTF), algorithm); // 지정알고리즘키
            Cipher cipher = Cipher.getInstance(algorithm); // 지정알고리즘
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF));
            // The DEFAULT flag adds line breaks to long output and ends it with one; the DEFAULT
            // decode in decryptAES accepts them.
            String encStr = new String(Base64.encode(encrypted, Base64.DEFAULT), UTF);
            Log.d(AESCrypto_Log, "encryptAES end");
            return encStr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public static String generateContentKey(Context context) throws Exception
    {
        try
        {
            String contentKey = SecureStringData.getSecureString(SecureStringData.CONTENT_ENCRYPT_KEY_SEED_TEXT);
            String devID = DeviceUtil.getDeviceID(context);

            // content key
            contentKey += devID;
            MessageDigest md = MessageDigest.getInstance(SecureStringData.getSecureString(SecureStringData.MD5));
            md.update(contentKey.getBytes(UTF));
            // DEFAULT encoding leaves a trailing newline in the key string, unlike
            // DeviceUtil.getHashString, which strips it.
            contentKey = new String(Base64.encode(md.digest(),Base64.DEFAULT), UTF);
            return contentKey;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

}
