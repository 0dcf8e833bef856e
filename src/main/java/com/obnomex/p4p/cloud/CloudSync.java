package com.obnomex.p4p.cloud;

/**
 * Runnable, so a sync can be handed to a thread or executor.
 */
public class CloudSync implements Runnable {

}
