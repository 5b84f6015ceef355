package com.dalletra.encmanlite.crypto;

/**
 * This is used to clean byte arrays in which passwords are stored.
 */
public class PwHelper {
    /**
     * Overwrites each byte with zero in place; a null array is ignored.
     */
    public static void nullIt(byte[] pwBytes) {
        if (pwBytes != null)
            for (int i = 0; i < pwBytes.length; i++)
                pwBytes[i] = 0;
    }
}
