/*
 * Keeps the in-memory list of cloud bookmarks, fed by file-ready events: a downloaded cloud file
 * that carries metadata is parsed by the shared factory and merged into the list. One factory
 * instance is created when the class loads and is handed to other code, such as the binder stub,
 * through getFactory.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.List;

public class CloudBookmarksManager implements EvReceiver {

    private static CloudBookmarksManagerFactory factory;
    static {
        factory = new CloudBookmarksManagerFactory();
    }

    public static CloudBookmarksManagerFactory getFactory() {
        return factory;
    }

    protected final List<CloudBookmark> bookmarks = new ArrayList<CloudBookmark>();

    /**
     * A cloud file whose metadata describes a bookmark adds (or replaces) that bookmark once the
     * file is downloaded. Stays registered.
     */
    @Override
    public boolean onEvent(String event, Object data) {
        if ("evCloudManagerFileReady".equals(event) && data instanceof CloudFile) {
            CloudFile file = (CloudFile) data;
            CloudBookmark bm = file.metadata == null ? null : factory.parseBookmark(file.metadata);
            if (bm != null) {
                synchronized (bookmarks) {
                    // Walks backwards so removing index i does not shift entries not yet checked;
                    // any older bookmark with the same pdfId and rawPageNo is dropped before the
                    // new one is appended, keeping at most one per page.
                    for (int i = bookmarks.size() - 1; i >= 0; i--) {
                        CloudBookmark old = bookmarks.get(i);
                        if (old.pdfId == bm.pdfId && old.rawPageNo == bm.rawPageNo) {
                            bookmarks.remove(i);
                        }
                    }
                    bookmarks.add(bm);
                }
            }
        }
        return true;
    }
}
