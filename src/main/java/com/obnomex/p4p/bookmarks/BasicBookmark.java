/*
 * Bookmark kind for the regular page files, named with the basic '.' type character.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;

public class BasicBookmark extends Bookmark {

	protected BasicBookmark(File file, BookmarksManager manager) {
		super(file, manager);
	}

	@Override
	public char getTypeChar() {
		return '.';
	}
	
}
