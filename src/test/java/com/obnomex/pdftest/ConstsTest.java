package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The pdftest program finds its server through a setting, not a fixed address: the system
 * property obnomex.serverUrl is what a launcher or test sets to point it at the server stand-in.
 */
public class ConstsTest {

    @After
    public void tearDown() {
        System.clearProperty("obnomex.serverUrl");
        Consts.instance = null;
    }

    @Test
    public void serverUrlComesFromTheSystemProperty() {
        System.setProperty("obnomex.serverUrl", "http://127.0.0.1:41234/");
        Consts.instance = null;
        Consts.init();
        assertEquals("http://127.0.0.1:41234", Consts.instance.serverUrl);
        assertEquals(Consts.instance.serverUrl, Consts.instance.backupServerUrl);
        assertTrue(Consts.instance.pollingDelay > 0);
        assertTrue("1.0".startsWith(Consts.instance.apiVersion));
    }

    @Test
    public void initKeepsTheFirstInstance() {
        System.setProperty("obnomex.serverUrl", "http://127.0.0.1:1");
        Consts.instance = null;
        Consts.init();
        Consts first = Consts.instance;
        System.setProperty("obnomex.serverUrl", "http://127.0.0.1:2");
        Consts.init();
        assertSame(first, Consts.instance);
        assertEquals("http://127.0.0.1:1", Consts.instance.serverUrl);
    }
}
