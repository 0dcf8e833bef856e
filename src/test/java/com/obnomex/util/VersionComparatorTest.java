package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void newerLeftVersionComesFirst() {
        // The order is reversed, so a newer left version gives -1. Parts compare as numbers, so 10
        // is newer than 9.
        assertEquals(-1, VersionComparator.compare("2.0.0", "1.9.9"));
        assertEquals(-1, VersionComparator.compare("1.10.0", "1.9.0"));
        assertEquals(1, VersionComparator.compare("1.2.3", "1.2.4"));
    }

    @Test
    public void missingPartsCountAsZero() {
        assertEquals(0, VersionComparator.compare("1.2", "1.2.0"));
        assertEquals(1, VersionComparator.compare("3", "3.0.1"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericPartIsRejected() {
        VersionComparator.parse("1.x.0");
    }
}
