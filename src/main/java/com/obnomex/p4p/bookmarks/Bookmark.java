/*
 * Represents one saved bookmark image file whose name carries, in base 36, the publication,
 * document, document time and page, with an optional fifth stamp part that marks an extra
 * bookmark. The constructor parses these values from the name, and the timestamp, year, month and
 * page order them for date-ordered grouping. Thumbnails are decoded on a background task and
 * cached in thumbnail. Each decode moves this bookmark to the front of the manager's recently-used
 * list, which can recycle and clear an older bookmark's cached bitmap.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.landeszeitung.adapters.BookmarksDetailGridAdapter;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class Bookmark implements DateOrdered{
	protected BookmarksManager manager;
	/**
	 * True for five-part names; such bookmarks never enter DocBookmarks.pages.
	 */
	protected boolean isExtra = false;
	protected int publicationId;
	protected int documentId;
	protected int page;
	protected int year;
	protected int month;
	protected Date date;

	public interface BookmarkThumbListener{
		boolean onBookmarkThumbLoaded(Bookmark bookmark);
	}

	protected File file;
	protected Bitmap thumbnail;
	/**
	 * The constructor replaces this default with the file name's first character.
	 */
	protected char typeChar = BookmarksManager.BASIC_TYPE_CHAR;

	class LoadImageTask extends AsyncTask<Void, Void,Void> {

		private BookmarkThumbListener listener    ;

		public LoadImageTask(BookmarkThumbListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Writes the outer field from the worker thread; the listener is called on the UI
			// thread afterwards.
			thumbnail = loadBitmap();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			((BookmarksDetailGridAdapter.BookmarksGridDetailItemViewHolder)listener).onBookmarkThumbLoaded(Bookmark.this);
		}
	};
	
	protected Bookmark(File file, BookmarksManager manager) {
		this.file = file;
		// BookmarksManager uses this same first character to pick the Bookmark class.
		this.typeChar = file.getName().charAt(0);
		this.manager = manager;
		// file name: <type char><publicationId>_<documentId>_<time>_<page>[_<stamp>], numbers in base 36
		String[] parts = file.getName().substring(1).split("_");
		// With the default count of 4, ".11_a_k0_1" is a regular bookmark for publication 37,
		// document 10, page 1. A five-part name is an extra. Any other count throws, which
		// createBookmarkFromFile turns into null.
		if (parts.length == getPartCount()) {
			this.isExtra = false;
		}
		else if (parts.length == 5) {
			this.isExtra = true;
			this.page = Integer.parseInt(parts[4], 36);
		}
		else {
			throw new IllegalArgumentException();
		}
		this.publicationId = Integer.parseInt(parts[0], 36);
		this.documentId = Integer.parseInt(parts[1], 36);
		
		Calendar date = Calendar.getInstance();
		// The third part is epoch milliseconds written in base 36.
		date.setTimeInMillis(Long.parseLong(parts[2], 36));
		this.date = date.getTime();

		year = date.get(Calendar.YEAR);
		month = date.get(Calendar.MONTH);
		date.get(Calendar.DAY_OF_WEEK);
		date.get(Calendar.DATE);
		this.page = Integer.parseInt(parts[3], 36);
	}
	
	/**
	 * Leaves every field at its default, including a null file and date.
	 */
	public Bookmark() {
	}

	@Override
	public long getTimestamp(){
		return date.getTime();
	}

	@Override
	public int getYear(){
		return year;
	}

	@Override
	public int getMonth(){
		return month;
	}

	/**
	 * Returns the cached bitmap, or starts a decode and returns null so the caller receives the
	 * bitmap later through the listener. Each call made before a decode finishes starts another
	 * task.
	 */
	public Bitmap loadThumbnail(BookmarkThumbListener listener) {
		if (thumbnail == null){
			new LoadImageTask(listener).execute((Void)null);
			return null;
		}else
			return thumbnail;
	}

	@Override
	public int getOrder(){
		return page;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Underscore-separated part count of a regular name; subclasses may override it.
	 */
	protected int getPartCount() {
		return 4;
	}

	public int getDocumentId() {
		return documentId;
	}

	public int getPage() {
		return page;
	}

	public char getTypeChar() {
		return typeChar;
	}

	/**
	 * Returns null on any failure, such as a missing file or undecodable data. It holds this
	 * bookmark's lock while decoding, which is the same lock markRecentlyUsed takes before
	 * recycling.
	 */
	public synchronized Bitmap loadBitmap() {
		manager.markRecentlyUsed(this);
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			Bitmap bmp = BitmapFactory.decodeStream(input);
			return bmp;
		}
		catch(Throwable t) {
			return null;
		}
		finally {
			try {
				input.close();
			}
			catch(Throwable t) {				
			}
		}
	}
		
	@Override
	public String toString() {
		return super.toString();
	}
}
