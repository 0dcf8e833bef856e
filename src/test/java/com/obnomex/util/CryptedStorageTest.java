package com.obnomex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class CryptedStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fixed 16-byte key per seed: seed 1 gives bytes 31..46 and seed 2 gives 62..77, so the two
     * keys differ in every byte.
     */
    private static byte[] key(int seed) {
        byte[] k = new byte[16];
        for (int i = 0; i < k.length; i++) k[i] = (byte) (seed * 31 + i);
        return k;
    }

    @Test
    public void aWrongKeyFailsToLoadAndYieldsNothing() throws Exception {
        String path = new File(tmp.getRoot(), "store").getAbsolutePath();
        CryptedStorage a = new CryptedStorage(path, key(1));
        a.setString(11, "secret");
        assertTrue(a.save());

        // Same file, other key: load must report failure and leave no value readable.
        CryptedStorage other = new CryptedStorage(path, key(2));
        assertFalse(other.load());
        assertNull(other.getString(11, null));
    }
}
