/*
 * Tests of the crypto layer: a challenge made under one master key passes only for that key; each
 * algorithm the preference offers encrypts and decrypts a file through FileIoHandling; and a file
 * encrypted by the app under Twofish is checked against Bouncy Castle's raw CBC engines.
 * decryptCbc, the only helper, runs a bare engine in CBC mode over a file's bytes, so the check
 * does not depend on the app's own decrypt path.
 */
package com.dalletra.encmanlite.crypto;

import android.preference.PreferenceManager;

import com.dalletra.encmanlite.AppTest;
import com.dalletra.encmanlite.EncMan;
import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.SecretKey;
import com.dalletra.encmanlite.persistence.FileIoHandling;
import com.dalletra.encmanlite.persistence.ManagedFile;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CryptoTest extends AppTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void challengePassesOnlyForTheKeyItWasCreatedFor() throws Exception {
        CryptoProvider.setMasterKey(new SecretKey("secret1"), false);
        String[] challenge = CryptoProvider.createChallenge();

        // Both checks pass the same challenge and the same last argument, so only the key differs.
        assertTrue(CryptoProvider.checkChallenge(challenge[0], challenge[1], new SecretKey("secret1"), 2));
        assertFalse(CryptoProvider.checkChallenge(challenge[0], challenge[1], new SecretKey("secret2"), 2));
    }

    @Test
    public void fileEncryptedWithEachAlgorithmDecryptsToItsBytes() throws Exception {
        byte[] plain = new byte[70000];
        // A fixed seed makes the data, and so every run, the same.
        new Random(1).nextBytes(plain);
        File orig = tmp.newFile("orig.bin");
        Files.write(orig.toPath(), plain);
        // stored as EncMan stores it, compared as decryptTo compares it
        String hashOrig = Base64.encodeBase64String(FileIoHandling.computeHash(orig.getAbsolutePath()));

        // Each value the algorithm preference lists is tested, so a new entry there is covered
        // without changes here.
        for (String algorithm : RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.entryvalues_preference_encryption_algorithm)) {
            CipherParam cipher = CipherParam.getInstance(algorithm);
            // keyLength is in bits; a 256-bit cipher gets 32 random bytes.
            byte[] key = CryptoUtil.getRandom(cipher.keyLength / 8);
            // Both paths are reused for each algorithm, so each pass overwrites the previous
            // files.
            File enc = new File(tmp.getRoot(), "enc.ecmfl");
            File dec = new File(tmp.getRoot(), "dec.bin");
            int blockSize = FileIoHandling.getBlockSize(plain.length);

            assertTrue(FileIoHandling.encryptTo(null, blockSize, orig.getPath(), enc.getPath(), cipher, key).isOK());
            assertFalse(Arrays.equals(plain, Files.readAllBytes(enc.toPath())));
            // decryptTo is handed the hash of the original for comparison, and a failure message
            // names the cipher.
            ResultAndInfo<String> r = FileIoHandling.decryptTo(null, blockSize, enc.getPath(), null, dec.getPath(), cipher, key, hashOrig);
            assertTrue(cipher + ": " + r.getErrorText(), r.isOK());
            assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));

            byte[] otherKey = CryptoUtil.getRandom(cipher.keyLength / 8);
            // A random key of the right length must not produce an OK result for the same file and
            // hash.
            assertFalse(FileIoHandling.decryptTo(null, blockSize, enc.getPath(), null, dec.getPath(), cipher, otherKey, hashOrig).isOK());
        }
    }

    @Test
    public void aFileEncryptedWithTwofishDecryptsWithTwofishAndNotWithAes() throws Exception {
        // commit writes at once, so the algorithm is set before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_encryption_algorithm", "Twofish/CBC|128").commit();
        File file = storageFile("docs/note.txt", "some words");
        encryptFromBrowser(firstStart(), file);

        ManagedFile encrypted = EncMan.getInstance().readManagedFilesList(true).get(0);
        // Loads the file's key data, so getEncKey returns the key the file was encrypted with.
        EncMan.getInstance().db.fetchManagedFileKeyData(encrypted, true);
        byte[] enc = Files.readAllBytes(new File(encrypted.getLinkFilePath()).toPath());
        // startsWith is used because the padding stays on the decrypted bytes.
        assertTrue(decryptCbc(new TwofishEngine(), encrypted.getEncKey(), enc).startsWith("some words"));
        assertFalse(decryptCbc(new AESFastEngine(), encrypted.getEncKey(), enc).startsWith("some words"));
    }

    /** CBC with a zero IV, as CryptoUtil.cryptBc runs it; the padding is left on. */
    private static String decryptCbc(BlockCipher engine, byte[] key, byte[] in) throws Exception {
        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(engine));
        cipher.init(false, new KeyParameter(key));
        byte[] out = new byte[in.length];
        // processBytes returns how many bytes it wrote, and doFinal writes the rest after them;
        // decryption never outputs more than its input, so out fits.
        cipher.doFinal(out, cipher.processBytes(in, 0, in.length, out, 0));
        // ISO-8859-1 maps each byte to one char, so bytes from a wrong key still make a string
        // that simply fails the comparison.
        return new String(out, "ISO-8859-1");
    }
}
