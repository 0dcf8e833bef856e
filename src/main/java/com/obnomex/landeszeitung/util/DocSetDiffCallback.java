package com.obnomex.landeszeitung.util;

import androidx.recyclerview.widget.DiffUtil;

import com.obnomex.landeszeitung.model.DocSet;

import java.util.Collections;
import java.util.List;

/**
 * Diff of two DocSet lists, compared by their main (archived) document as IssueDiffCallback does.
 * A null old list counts as empty.
 */
public class DocSetDiffCallback extends DiffUtil.Callback {

    private final List<DocSet> oldList;
    private final List<DocSet> newList;

    public DocSetDiffCallback(List<DocSet> oldList, List<DocSet> newList) {
        this.oldList = oldList != null ? oldList : Collections.<DocSet>emptyList();
        this.newList = newList != null ? newList : Collections.<DocSet>emptyList();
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
        return oldList.get(oldItemPosition).getArchivedDocument().getDocumentId()
                == newList.get(newItemPosition).getArchivedDocument().getDocumentId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return IssueDiffCallback.sameIssue(oldList.get(oldItemPosition).getArchivedDocument(),
                newList.get(newItemPosition).getArchivedDocument());
    }
}
