package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.List;

public class DocBookmarksDisabled extends DocBookmarks{

    public DocBookmarksDisabled() {
        // Null date and manager are safe only because every manager-using method is overridden.
        super(null, -1, -1, null);
    }

    @Override
    public void add(Bookmark bookmark) { }

    @Override
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    @Override
    public boolean hasPage(int page) {
        return false;
    }

    @Override
    public Bookmark addEmptyBookmark(Bitmap view, int page) {
        return null;
    }

    @Override
    public Bookmark addBookmark(Bitmap view, int page) {
        return null;
    }

    @Override
    public void removePage(int page) {

    }
}
