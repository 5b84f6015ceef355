package com.dalletra.encmanlite.crypto;

import android.util.Log;

import com.dalletra.encmanlite.common.SecretKey;

/**
 * This is the provider class for all cryptography, that uses the MasterKey.
 * This class is responsible for the challenge response login
 * and the master key change functionality.
 */
public class CryptoProvider {

    private static final String TAG = "encmanlite.CryptoProvider";
    private static SecretKey MasterKeyHash = null;  // current key
    private static SecretKey MasterKeyHashCopy = null;  // previous key

    /**
     * Initialize the CryptoProvider with the right key. This is run after
     * a MasterKey change.
     * @param masterKey The masterkey
     * @param keepCopy  true, if we want to have the old key in memory
     * @throws Exception
     */
    public static void setMasterKey(SecretKey masterKey, boolean keepCopy) throws Exception {
        if (keepCopy) {
            MasterKeyHashCopy = MasterKeyHash;
        }
        MasterKeyHash = masterKey;
    }

    /**
     * Undo the last master key change, if we have the old key in memory.
     * @throws Exception
     */
    public static void undoMasterKeyChange() throws Exception {
        MasterKeyHash = MasterKeyHashCopy;
    }

    /**
     * @return true, if the masterkey is initialized, false otherwise
     */
    public static boolean isInitialized() {
        return MasterKeyHash != null;
    }

    /**
     * Create a challenge by simple creating a 32 byte array filled with random data and
     * using it with the hashed challenge key of the master key.
     * @return The string tuple 0: challenge, 1: response.
     */
    public static String[] createChallenge() {
        return CryptoUtil.createChallenge(MasterKeyHash.getHashedKeyForChallenge());
    }

    /**
     * Check the password set of challenge and response.
     * This method checks the given master key.
     * @param challenge
     * @param response
     * @return true if challenge and response are "valid".
     */
    public static boolean checkChallenge(String challenge, String response, SecretKey masterKey, int appMode) {
        if (appMode > 1) {
            return CryptoUtil.checkChallenge(challenge, response, masterKey.getHashedKeyForChallenge());
        }
        else {
            String clear;
            try {
                clear = CryptoUtil.decryptString(masterKey.getHashedKeyForChallenge1(), response);
            } catch (Exception ex) {
                Log.e(TAG, "decodeSecret (AES) failed! Mode = " + appMode, ex);
                return false;
            }
            return (challenge.equals(clear));
        }
    }

    /**
     * Check the password set of challenge and response.
     * This method checks the current master key.
     * @param challenge
     * @param response
     * @return true if challenge and response are "valid".
     */
    public static boolean checkChallenge(String challenge, String response, int appMode) {
        return checkChallenge(challenge, response, MasterKeyHash, appMode);
    }

    /**
     * @return The key for the backup file.
     */
    public static byte[] getHashedKeyForBackup(boolean sTry) {
        return sTry ?
                MasterKeyHash.getHashedKeyForBackup1()
                :
                MasterKeyHash.getHashedKeyForBackup();
    }

    /**
     * Encrypt a keyfile key.
     * @param plainFileKey The file key to be encrypted
     * @param masterKey The masterkey containing the hashed set of keys.
     * @return The encrypted key as a byte array.
     * @throws Exception
     */
    public static byte[] encryptFileKey(byte[] plainFileKey, SecretKey masterKey, long HashCheckNumber)
            throws Exception {
        byte[] saltedKey;
        byte[] ret;

        if (masterKey == null) {
            throw new IllegalArgumentException("CryptoProvider.encrypt: Argument masterKey may not be null!");
        }
        saltedKey = masterKey.getHashedKeyForFileEncryption(HashCheckNumber);

        ret = CryptoUtil.cryptCombi32(true, null, plainFileKey, saltedKey);

        return ret;
    }

    /**
     * Encrypt a keyfile key.
     * @param plainFileKey The file key to be encrypted
     * @return The encrypted key as a byte array.
     * @throws Exception
     */
    public static byte[] encryptFileKey(byte[] plainFileKey, long HashCheckNumber)
        throws Exception {
        return encryptFileKey(plainFileKey, MasterKeyHash, HashCheckNumber);
    }

    /**
     * Decrypt a keyfile key.
     * @param encAlg
     * @param encFileKey
     * @param HashCheckNumber
     * @return
     * @throws Exception
     */
    public static byte[] decryptFileKey(String encAlg, byte[] encFileKey, long HashCheckNumber, int appMode)
        throws Exception {
        if (MasterKeyHash == null) {
            throw new IllegalArgumentException("CryptoProvider.encrypt: MasterKeyHash may not be null!");
        }
        if (appMode > 1) {
            byte[] saltedKey = MasterKeyHash.getHashedKeyForFileEncryption(HashCheckNumber);
            return CryptoUtil.cryptCombi32(false, encAlg, encFileKey, saltedKey);
        }
        else {
            return CryptoUtil.decrypt(MasterKeyHash.getHashedKeyForFileEncryption1(), encFileKey);
        }
    }
}
