/*
 * Callbacks that report fetch results and the outcome of each single confirmation.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

public interface InappMsgListener {
    void onMessagesLoaded(List<InappMessage> list, boolean success);
    void onMessageConfirmed(InappMessage message, boolean success);
}
