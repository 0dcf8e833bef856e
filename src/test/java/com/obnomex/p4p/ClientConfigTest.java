package com.obnomex.p4p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

public class ClientConfigTest {

    private static ClientConfig config() {
        return new ClientConfig("ua", "1.0", "App", "seed-three", "id", "secret", "http://localhost",
                300, "", "", "seed-one", "seed-two", null, null);
    }

    @Test
    public void keyDerivationIsDeterministicPerInput() {
        ClientConfig a = config();
        ClientConfig b = config();

        byte[] first = a.deriveFirstKey("NULL_ACCOUNT_UID" + "device");
        assertEquals(16, first.length);
        assertArrayEquals(first, b.deriveFirstKey("NULL_ACCOUNT_UID" + "device"));
        assertArrayEquals(a.deriveSecondKey("x1"), b.deriveSecondKey("x1"));

        assertFalse(Arrays.equals(first, a.deriveFirstKey("NULL_ACCOUNT_UID" + "other")));
        assertFalse(Arrays.equals(first, a.deriveSecondKey("NULL_ACCOUNT_UID" + "device")));
    }
}
