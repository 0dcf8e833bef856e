package com.obnomex.landeszeitung.util;

import androidx.recyclerview.widget.DiffUtil;

import com.obnomex.p4p.model.PdfDocument;

import java.util.Collections;
import java.util.List;

/**
 * Diff of two issue lists: the same document id is the same item, and it is unchanged while its
 * name, release date and pdf update stay the same. A null old list counts as empty.
 */
public class IssueDiffCallback extends DiffUtil.Callback {

    private final List<PdfDocument> oldList;
    private final List<PdfDocument> newList;

    public IssueDiffCallback(List<PdfDocument> oldList, List<PdfDocument> newList) {
        // Null becomes an empty list, so every new item is reported as inserted.
        this.oldList = oldList != null ? oldList : Collections.<PdfDocument>emptyList();
        this.newList = newList != null ? newList : Collections.<PdfDocument>emptyList();
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the document id only, so a renamed issue is a changed item, not a removal
        // plus an insertion.
        return oldList.get(oldItemPosition).getDocumentId() == newList.get(newItemPosition).getDocumentId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        PdfDocument a = oldList.get(oldItemPosition);
        PdfDocument b = newList.get(newItemPosition);
        // Name, release date and pdf update are compared null-safely. A change in any of them
        // rebinds the item.
        return a.getDocumentId() == b.getDocumentId()
                && equal(a.getName(), b.getName())
                && equal(a.getReleaseDate(), b.getReleaseDate())
                && equal(a.getPdfUpdate(), b.getPdfUpdate());
    }

    private static boolean equal(Object a, Object b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
