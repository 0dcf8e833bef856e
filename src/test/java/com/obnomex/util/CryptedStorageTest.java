package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

    private static byte[] key(int seed) {
        byte[] k = new byte[16];
        for (int i = 0; i < k.length; i++) k[i] = (byte) (seed * 31 + i);
        return k;
    }

    @Test
    public void valuesSurviveSaveAndLoadWithTheSameKey() throws Exception {
        String path = new File(tmp.getRoot(), "store").getAbsolutePath();
        CryptedStorage a = new CryptedStorage(path, key(1));
        a.setString(11, "Zeitung äöü");
        a.setBoolean(1, false);
        a.putData(2, new byte[]{1, 2, 3});
        assertTrue(a.save());

        CryptedStorage b = new CryptedStorage(path, key(1));
        assertTrue(b.load());
        assertEquals("Zeitung äöü", b.getString(11, null));
        assertFalse(b.getBoolean(1, true));
        assertArrayEquals(new byte[]{1, 2, 3}, b.getData(2));
    }

    @Test
    public void aWrongKeyFailsToLoadAndYieldsNothing() throws Exception {
        String path = new File(tmp.getRoot(), "store").getAbsolutePath();
        CryptedStorage a = new CryptedStorage(path, key(1));
        a.setString(11, "secret");
        assertTrue(a.save());

        CryptedStorage other = new CryptedStorage(path, key(2));
        assertFalse(other.load());
        assertNull(other.getString(11, null));
    }
}
