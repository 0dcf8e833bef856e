/*
 * Groups one document's bookmarks into three structures: the list of bookmark objects, one list
 * per non-basic type, and the set of pages that have a regular, non-extra bookmark. New bookmarks
 * are stored through the manager, which writes the files. removePage deletes a page's regular
 * files. Each change calls manager.notifyChanged.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DocBookmarks {
	

	BookmarksManager manager;
	int publicationId;
	int documentId;
	Date date;
	LinkedList<Bookmark> bookmarks = new LinkedList<Bookmark>();
	/**
	 * Gets one empty list per known prefix character, so getDocBookmarks can add to any type
	 * without a null check.
	 */
	Hashtable<Character, LinkedList<Bookmark>> bookmarksByType = new Hashtable<Character, LinkedList<Bookmark>>();
	HashSet<Integer> pages = new HashSet<Integer>();
	
	public DocBookmarks(BookmarksManager manager, int publicationId, int documentId, Date date) {
		this.manager = manager;
		this.publicationId = publicationId;
		this.documentId = documentId;
		this.date = date;		
		
		char[] prefixChars = BookmarksManager.getPrefixChars();
		for(int i=0; i< prefixChars.length; i++)
			bookmarksByType.put(prefixChars[i], new LinkedList<Bookmark>());
	}

	public void add(Bookmark bookmark) {				
		if(!bookmark.isExtra)
			pages.add(bookmark.page);
		// Inserts at the front, whereas addEmptyBookmark and addBookmark append at the end.
		this.bookmarks.add(0, bookmark);
		manager.notifyChanged();
	}
	
	public Bookmark addEmptyBookmark(Bitmap view, int page) {
		// Uses the regular four-part name, so the page is marked by an empty file.
		Bookmark bm = manager.createBookmark(null, manager.buildFileName(publicationId, documentId, date.getTime(), page));
		if(bm != null) {
			pages.add(page);
			this.bookmarks.add(bm);
			manager.notifyChanged();
		}
		return bm;
	}
	
	public Bookmark addBookmark(Bitmap view, int page) {
		// The fifth part is the current millisecond time shifted right by 10 (units of 1024 ms),
		// cut to 32 bits and written in base 36.
		String strFileName = String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(publicationId, 36), 
				Integer.toString(documentId, 36), 
				Long.toString(date.getTime(), 36),
				Integer.toString(page, 36),
				Integer.toString((int)((System.currentTimeMillis() >> 10) & 0xFFFFFFFFL), 36));
		Bookmark bm = manager.createBookmark(view, strFileName);
		if(bm != null) 
			bm.isExtra = true;
		if(bm != null) {
			this.bookmarks.add(bm);
			manager.notifyChanged();
		}
		return bm;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}
	
	public boolean hasPage(int page) {
		return pages.contains(page);
	}

	/**
	 * Deletes the files of the page's regular bookmarks and removes them from the list; extra
	 * bookmarks for that page stay.
	 */
	public void removePage(int page) {
		pages.remove(page);
		for (Iterator<Bookmark> it = this.bookmarks.iterator(); it.hasNext();) {
			Bookmark bookmark = it.next();
			if (bookmark.page == page && !bookmark.isExtra) {
				manager.deleteFile(bookmark);
				it.remove();
			}
		}
		
		manager.notifyChanged();
	}
}
