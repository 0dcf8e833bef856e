/*
 * Keeps an encrypted store of in-app messages that is capped at a fixed count and kept sorted by
 * descending id. load rebuilds the list from data slot 1, and save writes it back to the same slot
 * in the same count-then-records format, so the two must change together. addMessage evicts the
 * lowest-id messages and deletes their folders to stay under the cap. The query methods filter the
 * live list by its confirmed and synced flags.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.CryptedStorage;
import com.obnomex.util.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InappMsgStorage extends CryptedStorage {

    /**
     * Orders by descending id: comparing ids 3 and 7 returns 7 - 3 = 4, so the message with id 7
     * sorts first.
     */
    final static Comparator<InappMessage> messageOrder = new Comparator() {
        @Override
        public int compare(Object o, Object t1) {
            return ((InappMessage)t1).getId() - ((InappMessage)o).getId();
        }
    };
    private List<InappMessage> messages = new ArrayList<>();
    private final int maxMessages;

    void addMessage(InappMessage m) {
        // Evicts before adding so the list holds at most maxMessages after the add; with a cap of
        // 3 and ids 9, 5 and 2 stored, id 2 is removed and its folder deleted, leaving room for m.
        while (messages.size() + 1 > maxMessages) {
            InappMessage oldest = null;
            for (InappMessage msg : messages) {
                if (oldest == null || oldest.getId() > msg.getId())
                    oldest = msg;
            }
            if (oldest != null) {
                messages.remove(oldest);
                FilesUtil.deleteFolder(oldest.getDirectory(), true);
            }
        }

        messages.add(m);
        Collections.sort(messages, messageOrder); //sorted from newest to oldest
    }

    InappMsgStorage(String fileName, byte[] key, int maxMsg) {
        super(fileName, key);
        setAutoCreate(true);
        maxMessages = maxMsg;
    }

    boolean containsMessage(InappMessage msg) {
        return messages.contains(msg);
    }

    /**
     * Returns the live list, so callers see later adds and evictions, and any change they make
     * alters what save writes.
     */
    List<InappMessage> getMessages() {
        return messages;
    }

    /**
     * Builds a new list each call; unconfirmed messages land here, confirmed ones may show up in
     * getPendingMessages instead.
     */
    List<InappMessage> getUnseenMessages() {
        ArrayList<InappMessage> unseen = new ArrayList<>();
        for (InappMessage m : messages)
            if (!m.isConfirmed())
                unseen.add(m);
        return unseen;
    }

    /**
     * Pending means confirmed but not yet synced.
     */
    List<InappMessage> getPendingMessages() {
        ArrayList<InappMessage> pending = new ArrayList<>();
        for (InappMessage m : messages) {
            if (m.isConfirmed() && !m.isSync())
                pending.add(m);
        }
        return pending;
    }

    /**
     * Moves a known message to the end of the list, putting m in place of the stored equal entry,
     * but only when the stored entry has a positive resend interval. It returns false if m is
     * absent or has no interval, and the list is not re-sorted here.
     */
    boolean refreshMessage(InappMessage m) {
        int idx = messages.indexOf(m);
        if (idx < 0)
            return false;

        if (messages.get(idx).getResendAfterHours() > 0) {
            //not very nice but we need to reorder
            messages.remove(idx);
            messages.add(m);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean load() {
        messages.clear();//since it can be called multiple times
        if (!super.load())
            return false;
        try {
            byte[] data = getData(1);
            if (data != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                // The slot holds an int count followed by that many serialized messages, as
                // written by save; a missing slot leaves the list empty and still returns true.
                final int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    InappMessage msg = new InappMessage(dis);
                    messages.add(msg);
                }
            }
            Collections.sort(messages, messageOrder);
            return true;
        } catch (Throwable e) {
            // A short or corrupt payload ends up here, leaving only the messages parsed before the
            // failure in the list.
            return false;
        }
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Writes the count first so load knows how many records to read back.
            dos.writeInt(messages.size());
            for (InappMessage m : messages)
                m.writeTo(dos);
            putData(1, os.toByteArray());

            // The serialized list is only persisted if the parent save succeeds; the result of
            // that save is returned.
            return super.save();
        } catch (Throwable e) {
            return false;
        }
    }

}
