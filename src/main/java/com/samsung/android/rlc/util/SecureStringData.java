package com.samsung.android.rlc.util;

/**
 * Holds strings the app keeps hidden. Their hidden values and the way to read them are not part
 * of this source, so getSecureString reads nothing: it throws. Only AESCrypto.generateContentKey
 * asks for them, and nothing in the app calls it.
 */
public class SecureStringData {

    public static final int CONTENT_ENCRYPT_KEY_SEED_TEXT = 0;
    public static final int MD5 = 1;

    /**
     * Throws for every id, including ids no constant names; callers get no value back.
     */
    public static String getSecureString(int id) {
        throw new UnsupportedOperationException("hidden string " + id + " is not available");
    }
}
