/*
 * Derives key material from a password once, at construction. byteArray1 comes from
 * CryptoUtil.hash over the password bytes, and byteArrayN comes from
 * CryptoUtil.passwordBasedKeyDerivation. The challenge and backup getters return these same two
 * arrays. The file-encryption getter with an id derives a new value per call.
 */
package com.dalletra.encmanlite.common;

import android.text.GetChars;

import com.dalletra.encmanlite.crypto.CryptoUtil;

public class SecretKey {
    private final byte[] byteArray1;
    private final byte[] byteArrayN;

    public SecretKey(CharSequence plainTextPassword)
        throws Exception {
        // For a GetChars source, the characters are copied into arrays directly instead of through
        // toString.
        if (plainTextPassword instanceof GetChars) {
            final int length = plainTextPassword.length();
            final char[] chArray = new char[plainTextPassword.length()];
            ((GetChars) plainTextPassword).getChars(0, length, chArray, 0);
            final byte[] bArray = new byte[length];
            for (int i = 0; i < length; i++) {
                bArray[i] = (byte) chArray[i];
            }
            this.byteArray1 = CryptoUtil.hash(bArray, 1);
        } else {
            // Here the default charset encodes the text, so both branches give the same bytes for
            // plain ASCII passwords.
            this.byteArray1 = CryptoUtil.hash(plainTextPassword.toString().getBytes(), 1);
        }

        this.byteArrayN = CryptoUtil.passwordBasedKeyDerivation(plainTextPassword, 0);
    }

    public byte[] getHashedKeyForChallenge1() {
        // Returns the internal array itself, so every caller shares one instance.
        return byteArray1;
    }

    public byte[] getHashedKeyForChallenge() {
        return byteArrayN;
    }

    public byte[] getHashedKeyForBackup1() {
        return byteArray1;
    }

    public byte[] getHashedKeyForBackup() {
        return byteArrayN;
    }

    public byte[] getHashedKeyForFileEncryption1() {
        return byteArray1;
    }
    
    public byte[] getHashedKeyForFileEncryption(long cryptId) {
        // The cast binds to cryptId before the %, so id 57 gives 57 % 40 + 10 = 27. Any
        // non-negative id gives a value from 10 to 49.
        return CryptoUtil.hashSha256(byteArrayN, (int) cryptId % 40 + 10); // iteration count derived from the id
    }
}
