/*
 * Mutable record for one file's re-encryption: roots, path and id identify the file, and the old
 * algorithm and old encrypted key come from the constructor, while plainKey and newEncryptedKey
 * stay null until set through the public fields.
 */
package com.dalletra.encmanlite.persistence;

/**
 * A tuple holding attributes to restore the process of re-encryption in a migration.
 */
public class ReEncryptData {
    public String encryptionRoot;
    public String decryptionRoot;
    public String filePath;
    public long id;
    public byte[] plainKey;
    public String oldEncryptionAlg;
    public byte[] oldEncryptedKey;
    public byte[] newEncryptedKey;

    public ReEncryptData(String encryptionRoot, String decryptionRoot, String filePath, long id, String oldEncryptionAlg, byte[] oldEncryptedKey) {
        this.encryptionRoot = encryptionRoot;
        this.decryptionRoot = decryptionRoot;
        this.filePath = filePath;
        this.id = id;
        this.oldEncryptionAlg = oldEncryptionAlg;
        this.oldEncryptedKey = oldEncryptedKey;
    }
}
