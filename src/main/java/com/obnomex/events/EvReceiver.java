package com.obnomex.events;

/**
 * Receive events.
 */
public interface EvReceiver {
    /**
     * Returns whether the receiver is still valid. If false, its reference in the queue is cleared.
     */
    boolean onEvent(String event, Object data);

}
