package com.dalletra.encmanlite.crypto;

import com.dalletra.encmanlite.AppTest;
import com.dalletra.encmanlite.R;
import com.dalletra.encmanlite.common.ResultAndInfo;
import com.dalletra.encmanlite.common.SecretKey;
import com.dalletra.encmanlite.persistence.FileIoHandling;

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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void challengePassesOnlyForTheKeyItWasCreatedFor() throws Exception {
        CryptoProvider.setMasterKey(new SecretKey("secret1"), false);
        String[] challenge = CryptoProvider.createChallenge();

        assertTrue(CryptoProvider.checkChallenge(challenge[0], challenge[1], new SecretKey("secret1"), 2));
        assertFalse(CryptoProvider.checkChallenge(challenge[0], challenge[1], new SecretKey("secret2"), 2));
    }

    @Test
    public void fileEncryptedWithEachAlgorithmDecryptsToItsBytes() throws Exception {
        byte[] plain = new byte[70000];
        new Random(1).nextBytes(plain);
        File orig = tmp.newFile("orig.bin");
        Files.write(orig.toPath(), plain);
        // stored as EncMan stores it, compared as decryptTo compares it
        String hashOrig = Base64.encodeBase64String(FileIoHandling.computeHash(orig.getAbsolutePath()));

        for (String algorithm : RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.entryvalues_preference_encryption_algorithm)) {
            CipherParam cipher = CipherParam.getInstance(algorithm);
            byte[] key = CryptoUtil.getRandom(cipher.keyLength / 8);
            File enc = new File(tmp.getRoot(), "enc.ecmfl");
            File dec = new File(tmp.getRoot(), "dec.bin");
            int blockSize = FileIoHandling.getBlockSize(plain.length);

            assertTrue(FileIoHandling.encryptTo(null, blockSize, orig.getPath(), enc.getPath(), cipher, key).isOK());
            assertFalse(Arrays.equals(plain, Files.readAllBytes(enc.toPath())));
            ResultAndInfo<String> r = FileIoHandling.decryptTo(null, blockSize, enc.getPath(), null, dec.getPath(), cipher, key, hashOrig);
            assertTrue(cipher + ": " + r.getErrorText(), r.isOK());
            assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));

            byte[] otherKey = CryptoUtil.getRandom(cipher.keyLength / 8);
            assertFalse(FileIoHandling.decryptTo(null, blockSize, enc.getPath(), null, dec.getPath(), cipher, otherKey, hashOrig).isOK());
        }
    }
}
