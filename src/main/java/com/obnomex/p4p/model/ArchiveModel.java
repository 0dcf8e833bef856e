package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encrypted per-account archive of the documents downloaded (or kept for offline use), so they
 * stay usable after they drop out of the server's places list. Documents are stored as
 * PdfDocument.writeFields writes them, under storage key 1.
 */
public class ArchiveModel extends CryptedStorage {

    private static final int KEY_DOCUMENTS = 1;
    private static final int FORMAT_VERSION = 1;

    private final Map<Integer, PdfDocumentArchived> documents = new LinkedHashMap<Integer, PdfDocumentArchived>();

    public ArchiveModel(String path, byte[] key) {
        super(path, key);
    }

    /**
     * Loads the stored archive; without one, the archive of the older storage format is taken
     * over.
     */
    @Override
    public synchronized boolean load() {
        // When the archive cannot be loaded from its own storage, the archive of the older storage
        // format is taken over instead.
        boolean ok = super.load();
        if (!ok) {
            ok = loadFrom(DataMigration20160914.getInstance().getArchStorage());
        }
        // Cleared before the result is checked, so a failed load leaves an empty archive rather
        // than the entries held before.
        documents.clear();
        if (!ok) return false;
        try {
            byte[] data = getData(KEY_DOCUMENTS);
            // With no data under the key (nothing archived yet), the load still succeeds and the
            // archive is empty.
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Any other format version fails the load with the archive left empty.
                if (in.readInt() != FORMAT_VERSION) return false;
                // The count comes first and that many records follow, in the order save writes
                // them.
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    PdfDocumentArchived doc = new PdfDocumentArchived(PdfDocument.fromStream(in));
                    // If an id appears twice, the later record wins but keeps the position of the
                    // first.
                    documents.put(doc.getDocumentId(), doc);
                }
            }
            return true;
        } catch (Throwable t) {
            // A partly read archive is dropped as a whole, so a load is all or nothing.
            documents.clear();
            return false;
        }
    }

    /**
     * Reads the stored archive again, dropping changes not saved.
     */
    public synchronized boolean reload() {
        return load();
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(FORMAT_VERSION);
            // Must match load, which reads the version, then the count, then exactly that many
            // records.
            out.writeInt(documents.size());
            for (PdfDocumentArchived doc : documents.values()) {
                doc.writeFields(out);
            }
            out.flush();
            // The bytes are put under the key before super.save, so the storage write includes
            // them.
            putData(KEY_DOCUMENTS, bos.toByteArray());
            return super.save();
        } catch (Throwable t) {
            // On failure the documents in memory stay as they were and nothing is written.
            return false;
        }
    }

    /**
     * Adds the document. A document already archived keeps its stored version unless replace is
     * set (the document is downloaded again in its current version).
     */
    public synchronized void add(PdfDocument doc, boolean replace) {
        if (doc == null) return;
        // Without replace, the first archived version of an id is kept.
        if (replace || !documents.containsKey(doc.getDocumentId())) {
            documents.put(doc.getDocumentId(), new PdfDocumentArchived(doc));
        }
    }

    public synchronized PdfDocument getDocumentById(int documentId) {
        return documents.get(documentId);
    }

    /**
     * The archived version of the document merged with the given current one (isChanged tells
     * whether they differ); a document not archived comes back as it is.
     */
    public synchronized PdfDocumentArchived getArchivedDocument(PdfDocument doc) {
        if (doc == null) return null;
        PdfDocumentArchived stored = documents.get(doc.getDocumentId());
        if (stored == null) {
            return doc instanceof PdfDocumentArchived ? (PdfDocumentArchived) doc : new PdfDocumentArchived(doc);
        }
        // The caller already holds the stored object, so there is nothing to merge.
        if (stored == doc) return stored;
        return new PdfDocumentArchived(stored, doc);
    }

    /**
     * The archived documents, newest first. Unless offline, each is merged with its current
     * version from the places, and the places' documents not archived yet are listed too.
     * Documents the abo model no longer opens are left out unless includeLocked is set.
     */
    public synchronized List<PdfDocumentArchived> getArchivedDocuments(boolean offline, boolean includeLocked, AboModel aboModel) {
        PdfPlaces places = null;
        if (!offline) {
            AppState state = App.getInstance() == null ? null : App.getInstance().getAppState();
            places = state == null ? null : state.getPdfPlaces();
        }
        // Works on a copy, so the places' documents listed here are never added to the archive
        // itself.
        Map<Integer, PdfDocumentArchived> all = new LinkedHashMap<Integer, PdfDocumentArchived>(documents);
        if (places != null) {
            for (PdfGroup group : places.getGroups()) {
                for (PdfDocument current : group.getDocuments()) {
                    if (!all.containsKey(current.getDocumentId())) all.put(current.getDocumentId(), new PdfDocumentArchived(current));
                }
            }
        }
        List<PdfDocumentArchived> res = new ArrayList<PdfDocumentArchived>(all.size());
        for (PdfDocumentArchived stored : all.values()) {
            PdfDocument current = places == null ? null : places.getDocumentById(stored.getDocumentId());
            PdfDocumentArchived doc = current == null ? stored : new PdfDocumentArchived(stored, current);
            // Without an abo model, nothing is filtered out.
            if (!includeLocked && aboModel != null && !aboModel.isAccessible(doc)) continue;
            res.add(doc);
        }
        // The map's insertion order is replaced by release date, newest first.
        Collections.sort(res, PdfDocument.RELEASE_DATE_DESC);
        return res;
    }

    /**
     * Re-bases every archived document on its current version from the places, so the archive
     * holds what the server now lists; save writes the archive afterwards.
     */
    public synchronized void reset(boolean save) {
        AppState state = App.getInstance() == null ? null : App.getInstance().getAppState();
        PdfPlaces places = state == null ? null : state.getPdfPlaces();
        if (places != null) {
            for (Map.Entry<Integer, PdfDocumentArchived> e : documents.entrySet()) {
                PdfDocument current = places.getDocumentById(e.getKey());
                if (current != null) {
                    PdfDocumentArchived merged = new PdfDocumentArchived(e.getValue(), current);
                    // The re-based entry no longer counts as changed against the current version.
                    merged.resetChanged();
                    // setValue only swaps the value and leaves the map's structure alone, so it is
                    // allowed during this iteration.
                    e.setValue(merged);
                }
            }
        }
        if (save) save();
    }

    public synchronized void remove(PdfDocument doc) {
        if (doc == null) return;
        // Saves only when an entry was actually removed.
        if (documents.remove(doc.getDocumentId()) != null) save();
    }

    public synchronized void removeDocuments(Collection<PdfDocument> docs) {
        if (docs == null) return;
        boolean changed = false;
        for (PdfDocument doc : docs) {
            if (doc != null && documents.remove(doc.getDocumentId()) != null) changed = true;
        }
        if (changed) save();
    }

    /**
     * Deletes the downloaded files of the documents when deleteFromDisk is set; the entries
     * themselves go with removeDocuments.
     */
    public void deleteDocuments(Collection<PdfDocument> docs, boolean deleteFromDisk) {
        if (docs == null || !deleteFromDisk) return;
        for (PdfDocument doc : docs) {
            try {
                // A failure on one document is ignored so the remaining ones are still deleted.
                App.getInstance().getDownloadDir(doc).delete();
            } catch (Throwable ignored) {
            }
        }
    }
}
