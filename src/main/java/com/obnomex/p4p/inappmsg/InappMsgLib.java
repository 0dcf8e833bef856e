/*
 * Holds the message storage and the fetch and confirm endpoints, and starts one task per request
 * against them. The fetch runs either on the calling thread or as an async task. Each confirmation
 * runs as its own async task.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

class InappMsgLib {
    private String fetchUrl;
    private String confirmUrl;
    private InappMsgStorage storage;

    InappMsgLib(String path, byte[] password, String fetchUrl, String confirmUrl, boolean encryptEnabled, int purgeAfter) {
        storage = new InappMsgStorage(path, password, purgeAfter);

        // Stored messages are loaded only when this flag is set; the service passes whether the
        // storage file already existed.
        if (encryptEnabled) {
            storage.load();
        }

        this.fetchUrl = fetchUrl;
        this.confirmUrl = confirmUrl;
    }

    void fetch(InappMsgListener listener, String applicationId, String udid, boolean synchronous) {
        InappMsgGetTask task = new InappMsgGetTask(storage, listener, fetchUrl);

        if (synchronous) {
            task.fetchSynchronously(applicationId, udid);
        } else {
            task.execute(applicationId, udid);
        }
    }

    void confirm(InappMsgListener listener, String applicationId, String udid, InappMessage message, boolean resend) {
        // The resend flag is kept on the message so that a later `confirmAll` repeats the same
        // choice.
        message.setResend(resend);
        InappMsgConfirmTask task = new InappMsgConfirmTask(storage, listener, message, confirmUrl, resend);
        task.execute(applicationId, udid);
    }

    List<InappMessage> getPendingMessages() {
        return storage.getMessages();
    }

    List<InappMessage> getArchivedMessages() {
        return storage.getUnseenMessages();
    }

    /**
     * Starts a separate async confirm task for each pending message, each with that message's
     * stored resend flag.
     */
    void confirmAll(InappMsgListener listener, String applicationId, String udid) {
        for (InappMessage message : storage.getPendingMessages()) {
            InappMsgConfirmTask task = new InappMsgConfirmTask(storage, listener, message, confirmUrl, message.isResend());
            task.execute(applicationId, udid);
        }
    }
}
