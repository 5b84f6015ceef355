package com.dalletra.encmanlite.crypto;

import android.os.Handler;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import com.dalletra.encmanlite.EncMan;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tool class with commonly used cryptographic functions.
 * <p/>
 * All functions work w/ an InputStream and an OutputStream to do all operations on data "streaming"
 * like, which makes it possible to work e.g. on files, w/ out having to load the whole file into memory.
 */
public class CryptoUtil {

    public static final int HASH_ITERATION_COUNT_FOR_PBKD = 479;
    public static final int HASH_ITERATION_COUNT_FOR_CHALLENGE_SHA256 = 463;
    public static final int HASH_ITERATION_COUNT_FOR_CHALLENGE_WHIRLPOOL = 465;

    public static CipherParam CIPHER_ALGORITHM_AES = new CipherParam("AES", null, null, 128);
    public static CipherParam CIPHER_ALGORITHM_AES_CBC_128 = new CipherParam("AES", "CBC", null, 128);
    public static CipherParam CIPHER_ALGORITHM_TWOFISH_CBC_128 = new CipherParam("Twofish", "CBC", null, 128);

    public static String HASH = "SHA-1"; // used for hashing - ALGORITHM


    private static DigestRandomGenerator DRG = new DigestRandomGenerator(new SHA256Digest());

    /**
     * Seed the random generator from the system's entropy source and the clock.
     */
    public static void init() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        DRG.addSeedMaterial(seed);
        DRG.addSeedMaterial(System.nanoTime());
        DRG.addSeedMaterial(System.currentTimeMillis());
        int x = 0; // loop to take some time between the two nanoTime seeds
        while (x < 100) {
            x = (x * 2 / 2) + 1;
        }
        DRG.addSeedMaterial(System.nanoTime());
    }

    /**
     * Create a hash from input.
     * The in array may be as long as needed.
     * The out array has the length of the digest algorithm.
     *
     * @param input  The input data as byte[].
     * @param rounds The number of hashing rounds.
     * @return The hashed byte[]
     * @throws Exception
     */
    public static byte[] hash(byte[] input, int rounds) throws Exception {
        MessageDigest md = MessageDigest.getInstance(HASH);
        byte[] ret = input;
        for (int i=0; i<rounds; i++) {
            ret = md.digest(ret);
        }
        return ret;
    }

    /**
     * Create a hash over the content of an inputstream.
     * The input stream is NOT closed by this method.
     *
     * @param in The input stream.
     * @return The hashed byte[]
     * @throws Exception
     */
    public static byte[] computeHash(InputStream in) throws Exception {
        byte[] buf = new byte[4096];
        MessageDigest md = MessageDigest.getInstance(HASH);
        int r;
        while ((r = in.read(buf)) > 0) {
            md.update(buf, 0, r);
        }
        return md.digest();
    }

    /**
     * Encrypt data with a certain algorithm in memory.
     *
     * @param cipherParam   Has to be one of the constants defined.
     * @param key           The encryption key, may be as long as needed. It will be "resized" to the
     *                      needed key length.
     * @param clearText     The data to be encrypted. A byte[] with a maximum size that allocateable in memory.
     * @return The encrypted data as byte[].
     * @throws Exception
     */
    public static byte[] encrypt(CipherParam cipherParam, byte[] key, byte[] clearText)
            throws Exception {
        if (cipherParam == null) {
            throw new IllegalArgumentException("encrypt: Argument cipherParam may not be null!");
        }
        if (key == null) {
            throw new IllegalArgumentException("encrypt: Argument key may not be null!");
        }
        if (clearText == null) {
            throw new IllegalArgumentException("encrypt: Argument clearText may not be null!");
        }
        byte[] rawKey = getRawKey(cipherParam, key);
        return encryptRaw(cipherParam, rawKey, clearText);
    }

    /**
     * Encrypt data with a certain algorithm. Data is read (as a stream) from InputStream in and en-
     * crypted to OutputStream out.
     *
     * @param handler
     * @param blockSize Estimated size, used for the buffer size and the progress steps
     * @param cipherParam
     * @param key The encryption key. If the mode is CBC, the key is used for the init vector, too.
     * @param in  The source.
     * @param out The destination.
     * @return true if everyhing was successfull.
     * @throws Exception
     */
    public static boolean encrypt(Handler handler, int blockSize, CipherParam cipherParam,
                                  byte[] key, InputStream in, OutputStream out)
            throws Exception {
        if (cipherParam == null) {
            throw new IllegalArgumentException("encrypt: Argument cipherParam may not be null!");
        }
        if (key == null) {
            throw new IllegalArgumentException("encrypt: Argument key may not be null!");
        }
        if (in == null) {
            throw new IllegalArgumentException("encrypt: Argument in may not be null!");
        }
        if (out == null) {
            throw new IllegalArgumentException("encrypt: Argument out may not be null!");
        }
        String cipherName = cipherParam.getCipherAndBlock();
        if ("AES".equals(cipherName) && cipherParam.keyLength == 128) {
            return encryptAndroid(handler, blockSize, cipherParam, key, in, out);
        }
        else {
            return cryptBc(handler, blockSize, true, cipherParam, key, in, out);
        }
    }

    /**
     * Encrypt data with a certain algorithm using Android build-in classes (for AES-128-ECB and AES-128-CBC).
     *
     * @param handler
     * @param blockSize
     * @param cipherParam
     * @param key
     * @param in
     * @param out
     * @return
     * @throws Exception
     */
    public static boolean encryptAndroid(Handler handler, int blockSize, CipherParam cipherParam,
                                         byte[] key, InputStream in, OutputStream out)
            throws Exception {
        byte[] buf;
        CipherOutputStream cos;
        SecretKeySpec sKeySpec;
        Cipher cipher;

        sKeySpec = new SecretKeySpec(key, cipherParam.cipherName);

        String cipherName = cipherParam.getCipherAndBlock();
        cipher = Cipher.getInstance(cipherName);
        if ("CBC".equals(cipherParam.blockMode) || cipherParam.cipherName.contains("-CBC-")) {
            IvParameterSpec iv;
            // the key is used as the IV, too
            iv = new IvParameterSpec(key);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, iv);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
        }

        if (blockSize > 65636) {
            buf = new byte[65636];
        } else {
            buf = new byte[blockSize];
        }
        int r;
        int c = 0;
        int steps = Math.max(1, blockSize / 65636);
        cos = new CipherOutputStream(out, cipher);
        try {
            while ((r = in.read(buf)) >= 0) {
                cos.write(buf, 0, r);
                if (handler != null && ++c == steps) {
                    EncMan.sendProgressMessage_Increase(handler, blockSize);
                    c = 0;
                }
            }
            cos.flush();
            return true;
        } finally {
            cos.close();
        }
    }

    /**
     * Get the Cipher implementation for the given block cipher mode and algorithm name.
     * Note: Only for a very few algorithms this was implemented, because it has to be done "by hand"
     * here, but is easy to extend.
     *
     * @param name The name of the BlockCipher
     * @return A new instance.
     */
    public static BlockCipher getCipherByName(String name) {
        BlockCipher engine;
        if (name.startsWith("Twofish/")) {
            engine = new TwofishEngine();
        } else {
            engine = new AESFastEngine();
        }
        return (name.endsWith("/CTR") ? new SICBlockCipher(engine) : new CBCBlockCipher(engine));
    }

    /**
     * Encrypt data with a certain algorithm using classes from the BouncyCastle (BC) lightweight
     * API for all other algorithms used.
     *
     * @param handler
     * @param blockSize
     * @param encrypt
     * @param cipherParam
     * @param key
     * @param in
     * @param out
     * @return
     * @throws Exception
     */
    public static boolean cryptBc(Handler handler, int blockSize, boolean encrypt, CipherParam cipherParam,
                                  byte[] key, InputStream in, OutputStream out) throws Exception {
        byte[] buf;
        byte[] result;
        int r;
        int outLength;

        String cipherName = cipherParam.getCipherAndBlock();
        if (blockSize > 65636) {
            buf = new byte[65636];
        } else {
            buf = new byte[blockSize];
        }
        CipherParameters cipherParameters = new KeyParameter(key);
        BlockCipher blockCipher = getCipherByName(cipherName);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blockCipher);
        cipher.init(encrypt, cipherParameters);
        int size = cipher.getOutputSize(buf.length);
        result = new byte[size];
        int c = 0;
        int steps = Math.max(1, blockSize / 65636);
        while ((r = in.read(buf)) > 0) {
            outLength = cipher.processBytes(buf, 0, r, result, 0);
            out.write(result, 0, outLength);
            if (handler != null && ++c == steps) {
                EncMan.sendProgressMessage_Increase(handler, blockSize);
                c = 0;
            }
        }
        outLength = cipher.doFinal(result, 0);
        out.write(result, 0, outLength);
        return true;
    }

    /**
     * Encrypt or decrypt a little secrets (e.g. a filekey).
     *
     * This method uses the respective classes from the Bouncy Castle classes.
     *
     * Only use for "smaller" data in memory !
     *
     * @param encrypt		True for encryption, false for decryption.
     * @param cipherParam
     * @param rawKey
     * @param secret
     * @return				The result.
     * @throws Exception
     */
    public static byte[] cryptSecret(boolean encrypt, CipherParam cipherParam, byte[] rawKey, byte[] secret)
            throws Exception {
        byte[] result;
        int outStep;
        int outStepm2;

        byte[] key = new byte[cipherParam.keyLength / 8];
        System.arraycopy(rawKey, 0, key, 0, key.length);
        CipherParameters cipherParameters = new KeyParameter(key);
        String cipherName = cipherParam.getCipherAndBlock();
        BlockCipher blockCipher = getCipherByName(cipherName);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blockCipher);
        cipher.init(encrypt, cipherParameters);
        int size = cipher.getOutputSize(secret.length);
        result = new byte[size];
        outStep = cipher.processBytes(secret, 0, secret.length, result, 0);
        outStepm2 = cipher.doFinal(result, outStep);
        if ((outStep + outStepm2) < size) {
            byte[] cut = new byte[outStep + outStepm2];
            System.arraycopy(result, 0, cut, 0, cut.length);
            result = cut;
        }
        return result;
    }

    /**
     * Use this function with CAUTION !!!
     *
     * This method decrypt the complete data at once.
     * In some all scenarios there may be a problem, because the OutOfMemoryError is thrown
     * if not enough memory on the heap is available.
     *
     * @param key       The encryption key.
     * @param encrypted The data to be decrypted.
     * @return The decrypted data as byte[].
     * @throws Exception
     */
    public static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
        byte[] rawKey;
        if (key == null) {
            throw new IllegalArgumentException("decrypt: Argument key may not be null!");
        }
        if (encrypted == null) {
            throw new IllegalArgumentException("decrypt: Argument encrypted may not be null!");
        }
        rawKey = getRawKey(CIPHER_ALGORITHM_AES, key);
        return decryptRaw(CIPHER_ALGORITHM_AES, rawKey, encrypted);
    }

    /**
     * Decrypt data with a certain algorithm. Representation of data source/destination is identical to
     * the "encrypt" operation.
     *
     * @param handler
     * @param blockSize Estimated size, used for the buffer size and the progress steps
     * @param cipherParam
     * @param key        The decryption key.
     * @param in         The en source.
     * @param out        The clear destination.
     * @return true if everyhing was successfull.
     * @throws Exception
     */
    public static boolean decrypt(Handler handler, int blockSize, CipherParam cipherParam,
                                  byte[] key, InputStream in, OutputStream out) throws Exception {
        if (cipherParam == null) {
            throw new IllegalArgumentException("decrypt: Argument cipherParam may not be null!");
        }
        if (key == null) {
            throw new IllegalArgumentException("decrypt: Argument key may not be null!");
        }
        if (in == null) {
            throw new IllegalArgumentException("decrypt: Argument in may not be null!");
        }
        if (out == null) {
            throw new IllegalArgumentException("decrypt: Argument out may not be null!");
        }
        String cipherName = cipherParam.getCipherAndBlock();
        if ("AES".equals(cipherName) && cipherParam.keyLength == 128) {
            return decryptAndroid(handler, blockSize, cipherParam, key, in, out);
        } else {
            return cryptBc(handler, blockSize, false, cipherParam, key, in, out);
        }
    }

    /**
     * Decrypt data with a certain algorithm using Android build-in classes.
     *
     * @param handler
     * @param blockSize
     * @param cipherParam
     * @param key
     * @param in
     * @param out
     * @return
     * @throws Exception
     */
    public static boolean decryptAndroid(Handler handler, int blockSize, CipherParam cipherParam,
                                         byte[] key, InputStream in, OutputStream out) throws Exception {
        CipherInputStream cis;
        byte[] buf;
        int r;
        int c = 0;
        SecretKeySpec sKeySpec;
        Cipher cipher;

        sKeySpec = new SecretKeySpec(key, cipherParam.cipherName);

        cipher = Cipher.getInstance(cipherParam.getCipherAndBlock());
        if ("CBC".equals(cipherParam.blockMode) || cipherParam.cipherName.contains("-CBC-")) {
            IvParameterSpec iv;
            // the key is used as the IV, too
            iv = new IvParameterSpec(key);
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec, iv);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
        }

        cis = new CipherInputStream(in, cipher);
        try {
            int steps = Math.max(1, blockSize / 65636);
            if (blockSize > 65636) {
                buf = new byte[65636];
            } else {
                buf = new byte[blockSize];
            }
            while ((r = cis.read(buf)) >= 0) {
                out.write(buf, 0, r);
                if (handler != null && ++c == steps) {
                    EncMan.sendProgressMessage_Increase(handler, blockSize);
                    c = 0;
                }
            }
            return true;
        } finally {
            cis.close();
        }
    }

    /**
     * Decrypt data.
     * The algorithm used is AES and can not be changed.
     *
     * @param key       The encryption key, may be as long as needed. It will be "resized" to the
     *                  needed key length.
     * @param encrypted The data to be decrypted as a BASE64 encoded String.
     * @return The decrypted data as a String.
     * @throws Exception
     */
    public static String decryptString(byte[] key, String encrypted) throws Exception {
        byte[] rawKey;
        if (key == null) {
            throw new IllegalArgumentException("decryptString: Argument key may not be null!");
        }
        if (encrypted == null) {
            throw new IllegalArgumentException("decryptString: Argument encrypted may not be null!");
        }
        rawKey = getRawKey(CIPHER_ALGORITHM_AES, key);
        return new String(decryptRaw(CIPHER_ALGORITHM_AES, rawKey, Base64.decodeBase64(encrypted)));
    }

    /**
     * @param size The number of random bytes.
     * @return A random byte sequence based on a PRNG.
     */
    public static byte[] getRandom(int size) {
        byte[] bytes = new byte[size];
        DRG.nextBytes(bytes);
        return bytes;
    }

    /**
     * Create a key from an input string.
     * The input is brought to 32 bytes and then hashed with SHA-256 and Whirlpool.
     * @param in   The input from which the key is derived.
     * @param version 0: repetition, 1: complete character, 0-filled
     * @return The derived 32 byte key.
     */
    public static byte[] passwordBasedKeyDerivation(final CharSequence in, int version) {
        byte[] keyInputBytes = in.toString().getBytes(); // NOTE: the default charset is platform dependant!
        final byte[] in32 = new byte[32];
        if (keyInputBytes.length == 0) {
            // use all zeros byte array.
        }
        else if (keyInputBytes.length < 32) {
            if (version == 0) {
                for (int i = 0; i < in32.length; i++) {
                    in32[i] = keyInputBytes[i % keyInputBytes.length];
                }
            } else {
                int i;
                for (i = 0; i < keyInputBytes.length; i++) {
                    in32[i] = keyInputBytes[i];
                }
                for (; i < in32.length; i++) {
                    in32[i] = 0;
                }
            }
        } else if (keyInputBytes.length < 32) {
            for (int i = 0; i < in32.length; i++) {
                in32[i] = keyInputBytes[i % keyInputBytes.length];
            }
        } else {
            System.arraycopy(keyInputBytes, 0, in32, 0, 32);
        }
        return hashWhirlpool(hashSha256(in32, HASH_ITERATION_COUNT_FOR_PBKD), HASH_ITERATION_COUNT_FOR_PBKD);
    }

    /**
     * Create a new challenge based on the given set of keys.
     *
     * @param key An array of key bytes used for challenge derivation.
     * @return The challenge as tuple: 0: The challenge, 1: The expected response.
     */
    public static String[] createChallenge(byte[] key) {
        String[] result;

        byte[] challenge = getRandom(32);
        String challengeString = Base64.encodeBase64StringPlain(challenge);

        String responseString = buildResponse(challengeString, key);

        result = new String[]{challengeString, responseString};
        return result;
    }

    /**
     * Check, that challenge and response have the "valid" relationship.
     * e.g. to authenticate a "user".
     *
     * @param challenge
     * @param response
     * @param key
     * @return
     */
    public static boolean checkChallenge(String challenge, String response, byte[] key) {
        String responseToCheck = buildResponse(challenge, key);
        return responseToCheck != null && responseToCheck.equals(response);
    }

    /**
     * Based on a challenge calculate the response such, that the
     * result is a "valid" response.
     * <p/>
     * The calculation algorithm can be varied, but MUST always be the same!
     *
     * @param challengeString
     * @param key
     * @return
     */
    public static String buildResponse(String challengeString, byte[] key) {
        byte[] response;
        String result;

        byte[] challenge = Base64.decodeBase64(challengeString);
        if (challenge.length != 32) {
            result = "-";
        } else {
            byte[] encryptionKey1 = hashSha256(key, HASH_ITERATION_COUNT_FOR_CHALLENGE_SHA256); // turns 32 key into 32
            byte[] response1 = cryptAesFast(true, challenge, encryptionKey1); // crypt 32
            byte[] encryptionKey2 = hashWhirlpool(key, HASH_ITERATION_COUNT_FOR_CHALLENGE_WHIRLPOOL); // turns 32 key into 32
            response = cryptTwofish(true, response1, encryptionKey2); // crypt 32
            result = Base64.encodeBase64StringPlain(response);
        }
        return result;
    }

    /**
     * Create a 32 byte hash from a given byte array
     *
     * @param in32 The 32 byte array which should be hashed.
     * @param rounds The number of hashing rounds. Carefull: the runtime is linearly dependent from the
     *               number of rounds.
     * @return The hashed 32 byte array.
     */
    public static byte[] hashSha256(byte[] in32, int rounds) {
        SHA256Digest md = new SHA256Digest();
        final int bs = md.getDigestSize(); // this should always be 32
        byte[] ret = new byte[bs];
        System.arraycopy(in32, 0, ret, 0, ret.length);
        for (int i = 0; i < rounds; i++) {
            md.update(ret, 0, ret.length);
            md.doFinal(ret, 0);
            md.reset();
        }
        return ret;
    }

    /**
     * Create a 32 byte hash from a given byte array
     *
     * @param in32 The 32 byte array which should be hashed.
     * @param rounds   The number of hashing rounds. Carefull: the runtime is linearly dependent from the
     *               number of rounds.
     * @return The hashed 32 byte array.
     */
    public static byte[] hashWhirlpool(byte[] in32, int rounds) {
        WhirlpoolDigest md = new WhirlpoolDigest();
        byte[] tmp = new byte[64];
        System.arraycopy(in32, 0, tmp, 0, 32);
        System.arraycopy(in32, 0, tmp, 32, 32);
        for (int i = 0; i < rounds; i++) {
            md.update(tmp, 0, tmp.length);
            md.doFinal(tmp, 0);
            md.reset();
        }
        byte[] ret = new byte[32];
        System.arraycopy(tmp, 8, ret, 0, 32);
        return ret;
    }

    public static byte[] cryptTwofish(boolean encrypt, byte[] in, byte[] key) {
        byte[] out = new byte[in.length];
        TwofishEngine engine = new TwofishEngine();

        final int bs = engine.getBlockSize();
        if (in.length % bs != 0) {
            throw new IllegalArgumentException("cryptTwofish works only for arrays with a length, that is a multiplier of " + bs);
        }

        CipherParameters cipherParameters = new KeyParameter(key);
        engine.init(encrypt, cipherParameters);
        for (int i = 0; i < in.length; i += bs) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }

    public static byte[] cryptAesFast(boolean encrypt, byte[] in, byte[] key) {
        byte[] out = new byte[in.length];
        AESFastEngine engine = new AESFastEngine();

        final int bs = engine.getBlockSize();
        if (in.length % bs != 0) {
            throw new IllegalArgumentException("cryptAesFast works only for arrays with a length, that is a multiplier of " + bs);
        }

        CipherParameters cipherParameters = new KeyParameter(key);
        engine.init(encrypt, cipherParameters);
        for (int i = 0; i < in.length; i += bs) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }

    /**
     * The combinated/combined crypt operation, working only on a 32 byte key.
     * This method makes the decryption, too.
     *
     * @param encrypt If this value is true, we do encryption, if it is false,
     *                we make decryption.
     * @param in The input byte array. If the size of the byte array is 16 byte, while we make encryption,
     *           it is duplicated to 32 byte.
     * @param key The 32 byte key used.
     * @return The crypt result. If it was an encryption, the result is always a 32 byte array.
     */
    public static byte[] cryptCombi32(boolean encrypt, String encAlg, byte[] in, byte[] key) {
        byte[] inFilled, ret;
        byte[] result = null;
        if (encrypt) {
            inFilled = fillTo32(in);
            ret = cryptTwofish(encrypt, inFilled, key);
            result = cryptAesFast(encrypt, ret, key);
        } else {
            ret = cryptAesFast(encrypt, in, key);
            ret = cryptTwofish(encrypt, ret, key);
            result = unFillFrom32(encAlg, ret);
        }
        return result;
    }

    /**
     * A 16 byte array is duplicated to a 32 byte array (by concatenation).
     * A byte array with a lenght of 32 is returned as a copy.
     * This method is used to fill byte arrays with len. 16 to a lenght of 32
     * (needed for some crypt building blocks).
     */
    private static byte[] fillTo32(byte[] in) {
        byte[] filled;
        if (in.length == 16) {
            byte[] key32 = new byte[32];
            System.arraycopy(in, 0, key32, 0, 16);
            System.arraycopy(in, 0, key32, 16, 16);
            filled = key32;
        } else if (in.length == 32) {
            byte[] key32 = new byte[32];
            System.arraycopy(in, 0, key32, 0, 32);
            filled = key32;
        } else {
            throw new IllegalArgumentException("fillTo32/cryptCombi32 works only for arrays with a length of 16 or 32 and not " +in.length);
        }
        return filled;
    }

    private static byte[] unFillFrom32(String encAlg, byte[] in) {
        byte[] result;
        if (encAlg.endsWith("128")) {
            result = new byte[16];
            System.arraycopy(in, 0, result, 0, 16);
        } else {
            result = in;
        }
        return result;
    }

    /**
     * The binary key from the passed byte[].
     *
     * @return The given byte array, limited to the key length defined.
     */
    private static byte[] getRawKey(CipherParam cipherParam, byte[] seed) throws Exception {
        byte[] ret = new byte[cipherParam.keyLength / 8];
        System.arraycopy(seed, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Do encryption, based on values expected by JCE.
     * Note: This operation works only, if the size of the input data is known to be "low".
     */
    private static byte[] encryptRaw(CipherParam cipherParam, byte[] rawKey, byte[] plain) throws Exception {
        SecretKeySpec sKeySpec = new SecretKeySpec(rawKey, cipherParam.cipherName);
        Cipher cipher = Cipher.getInstance(cipherParam.getCipherAndBlock());
        cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);
        return cipher.doFinal(plain);
    }

    /**
     * Do decryption, based on values expected by JCE.
     * Note: This operation works only, if the size of the input data is known to be "low".
     */
    private static byte[] decryptRaw(CipherParam cipherParam, byte[] rawKey, byte[] encrypted) throws Exception {
        SecretKeySpec sKeySpec = new SecretKeySpec(rawKey, cipherParam.cipherName);
        Cipher cipher = Cipher.getInstance(cipherParam.getCipherAndBlock());
        cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
        return cipher.doFinal(encrypted);
    }
}
