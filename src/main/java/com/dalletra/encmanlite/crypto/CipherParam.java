/*
 * Holds one cipher description (name, optional block mode, optional padding and key length in
 * bits) and converts it to and from the text form name/mode/padding|keyLength. toString always
 * writes the '|' part, so getInstance can read back every field that toString wrote.
 */
package com.dalletra.encmanlite.crypto;

/**
 * Helper class for description a Bouncy Castle Lightweight API Cipher
 */
public class CipherParam {

    public String cipherName;   // e.g. AES, Twofish
    public String blockMode;    // may be NULL
    public String padding;      // may be NULL
    public int keyLength;
    
    public CipherParam(String name, String blockMode, String padding, int keyLength) {
        this.cipherName = name;
        this.blockMode = blockMode;
        this.padding = padding;
        this.keyLength = keyLength;
    }
    
    public String getCipherAndBlock() {
        // Padding is appended only together with a block mode, so a padding set while blockMode is
        // null is dropped; for example ("AES","CBC",null,128) gives "AES/CBC".
        if (blockMode != null) {
            if (padding != null) {
                return cipherName + "/" + blockMode + "/" + padding;
            }
            else {
                return cipherName + "/" + blockMode;
            }
        } 
        return cipherName;
    }
    
    public String toString() {
        return getCipherAndBlock() + "|" + keyLength;
    }
    
    public static CipherParam getInstance(String cipherParamString) {
        String cipherName;
        String blockMode = null;
        String padding = null;
        int keyLength = 128;
        int i;
        
        if (cipherParamString == null) {
            throw new IllegalArgumentException("CipherParam.getInstance: cipherParamString may not be null!");
        }
        // Text after the first '|' must be an integer, or parseInt throws NumberFormatException;
        // for example "Twofish/CBC|256" yields Twofish, CBC, no padding and 256.
        if ((i = cipherParamString.indexOf('|')) != -1) {
            keyLength = Integer.parseInt(cipherParamString.substring(i + 1));
            cipherName = cipherParamString.substring(0, i);
            // block mode and padding are only parsed, if a key length is given
            if ((i = cipherName.indexOf('/')) != -1) {
                blockMode = cipherName.substring(i + 1);
                cipherName = cipherName.substring(0, i);
                if ((i = blockMode.indexOf('/')) != -1) {
                    padding = blockMode.substring(i + 1);
                    blockMode = blockMode.substring(0, i);
                }
            }
        }
        else {
            // Without '|' the slashes are not split, so "AES/CBC" becomes cipherName "AES/CBC"
            // with the default key length of 128.
            cipherName = cipherParamString;
        }
        return new CipherParam(cipherName, blockMode, padding, keyLength);
    }
}
