package com.obnomex.landeszeitung.util;

import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Diff of two DocSet lists: IssueDiffCallback on their main (archived) documents. A null old list
 * counts as empty.
 */
public class DocSetDiffCallback extends IssueDiffCallback {

    public DocSetDiffCallback(List<DocSet> oldList, List<DocSet> newList) {
        super(documents(oldList), documents(newList));
    }

    private static List<PdfDocument> documents(List<DocSet> sets) {
        List<PdfDocument> documents = new ArrayList<>();
        // A null list yields an empty document list.
        if (sets != null) {
            for (DocSet set : sets) {
                // One document per set, in the same order, so diff positions are DocSet list
                // positions.
                documents.add(set.getArchivedDocument());
            }
        }
        return documents;
    }
}
