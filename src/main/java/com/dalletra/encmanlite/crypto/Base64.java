package com.dalletra.encmanlite.crypto;

/**
 * Base64 coding of hashes, keys, challenges and responses, done by android.util.Base64.
 */
public class Base64 {
    /**
     * Decodes a Base64 string; line breaks and white space are ignored.
     */
    public static byte[] decodeBase64(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Encodes in lines of 76 characters, each ending in CRLF.
     */
    public static String encodeBase64String(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.CRLF);
    }

    /**
     * Encodes in one line without a line break.
     */
    public static String encodeBase64StringPlain(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
