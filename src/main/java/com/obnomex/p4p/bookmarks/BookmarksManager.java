/*
 * Keeps all bookmark files in one directory under the app's external files directory and turns
 * their names back into Bookmark objects. initialize creates the shared instance and the
 * directory. loadBookmarks then fills a flat list and a per-document grouping, while
 * getDocBookmarks builds a fresh grouping for one document by filtering file names. First
 * characters other than '.' are resolved through a static registry of Bookmark subclasses. The
 * thumbnail of a bookmark is recycled once it drops out of the 20 most recently decoded.
 */
package com.obnomex.p4p.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class BookmarksManager {

	/**
	 * First character of regular bookmark names, as written by buildFileName and buildDocPrefix.
	 */
	public static final char BASIC_TYPE_CHAR = '.';
	protected static BookmarksManager instance;
	/**
	 * Each registered class needs a public (File, BookmarksManager) constructor, because
	 * createBookmarkFromFile looks it up with getConstructor.
	 */
	protected static Hashtable<Character, Class<? extends Bookmark>> typeRegistry = new Hashtable<>();

	/**
	 * Computed once, so registry entries added after the first call are not included.
	 */
	private static char[] prefixChars = null;

	protected BookmarksManager() {
	}

	/**
	 * For example, publication 37, document 10 and page 1 give ".11_a_<time in base 36>_1".
	 */
	public static String buildFileName(int publicationId, int documentId, long time, int page) {
		return String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(publicationId, 36), Integer.toString(documentId, 36), Long.toString(time, 36),
				Integer.toString(page, 36));
	}

	/**
	 * Ends in "_" with an empty page part, so startsWith matches every page name of that document
	 * and time.
	 */
	public static String buildDocPrefix(int publicationId, int documentId, long time) {
		return String.format(".%1$s_%2$s_%3$s_%4$s", Integer.toString(publicationId, 36), Integer.toString(documentId, 36), Long.toString(time, 36), "");
	}

	public static boolean initialize(Context context) {
		File f = context.getExternalFilesDir(null);
		BookmarksManager manager = new BookmarksManager();
		instance = manager;
		// Thumbnail pixel data is capped at 200 << 10 = 204800 bytes.
		return manager.setup(f, ".bookmarks", 200 << 10);
	}

	public static BookmarksManager getInstance() {
		return instance;
	}

	public static char[] getPrefixChars(){
		if (prefixChars == null){
			// Starts at 1 to reserve slot 0 for the basic character; the registry keys follow in
			// Hashtable iteration order.
			int count = 1;

			for (Character c : typeRegistry.keySet()) {
				count++;
			}

			prefixChars  = new char[count];
			prefixChars[0] = BookmarksManager.BASIC_TYPE_CHAR;
			count = 1;


			for (Character c : typeRegistry.keySet()) {
				prefixChars[count++] = c;
			}

		}

		return prefixChars;
	}

	protected File directory;
	protected int maxThumbBytes;
	protected HashMap<Integer, DocBookmarks> docBookmarksById;
	protected Vector<Bookmark> bookmarks;
	private LinkedList<Bookmark> recentBookmarks = new LinkedList<>();

	/**
	 * Returns null when the type character is unregistered, the name doesn't parse or the
	 * constructor fails; every caller skips null results.
	 */
	protected Bookmark createBookmarkFromFile(File file) {
		try {
			char typeChar = file.getName().charAt(0);
			if (typeChar != BASIC_TYPE_CHAR) {
				Constructor<? extends Bookmark> ctr = typeRegistry.get(typeChar).getConstructor(File.class, BookmarksManager.class);
				return ctr.newInstance(file, this);
			}
			else {
				return new BasicBookmark(file, this);
			}
		} catch (Throwable t) {
			return null;
		}

	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	/**
	 * Returns false only when the directory was missing and mkdirs failed.
	 */
	public boolean setup(File parent, String subPath, int maxThumbSize) {
		this.maxThumbBytes = maxThumbSize;
		directory = new File(parent, subPath);
		if (!directory.exists()) {
			return directory.mkdirs();
		}
		return true;
	}

	/**
	 * Rebuilds both collections from scratch on each call. If listFiles returns null, sorting
	 * throws, and the method returns false with the collections left empty.
	 */
	public boolean loadBookmarks(AppState appState) {
		try {
			bookmarks = new Vector<>();
			docBookmarksById = new HashMap<>();
			File[] files = directory.listFiles();
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File t1) {
					// The arguments are reversed so the newest-modified file comes first.
					return Long.valueOf(t1.lastModified()).compareTo(file.lastModified());
				}
			});
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				Bookmark bookmark = createBookmarkFromFile(f);
				if (bookmark != null) {
					bookmarks.add(bookmark);
					// Grouping is keyed only by documentId; the group takes its publication and
					// date from the first, newest file seen for that id.
					DocBookmarks docBookmarks = docBookmarksById.get(bookmark.documentId);
					if (docBookmarks == null) {
						docBookmarks = new DocBookmarks(this, bookmark.publicationId, bookmark.documentId, bookmark.date);
						docBookmarksById.put(bookmark.documentId, docBookmarks);
					}
					// DocBookmarks.add inserts at the front, so with the newest files processed
					// first, each group ends up oldest first.
					docBookmarks.add(bookmark);
				}
			}
		} catch (Throwable t) {
			return false;
		}

		return true;
	}

	public boolean reload() {
		return this.loadBookmarks(null);
	}

	/**
	 * Deletes only the file; both collections are left unchanged.
	 */
	public boolean deleteFile(Bookmark bookmark) {
		try {
			return bookmark.file.delete();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Removes the bookmark from the flat list only; its file and its per-document group stay.
	 */
	public boolean removeBookmark(Bookmark bookmark) {
		try {
			return bookmarks.remove(bookmark);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Deletes every file in the group and drops the group. Returns false when loadBookmarks
	 * produced no group for this id.
	 */
	public boolean removeDocBookmarks(int docId) {
		DocBookmarks docBookmarks = docBookmarksById.get(docId);
		if (docBookmarks == null) {
			return false;
		}
		List<Bookmark> list = docBookmarks.getBookmarks();
		for (Bookmark bookmark : list) {
			bookmarks.remove(bookmark);
			deleteFile(bookmark);
		}

		docBookmarksById.remove(docId);
		return true;
	}

	public void notifyChanged() {

	}

	/**
	 * Expects a prefix from buildDocPrefix. The result is a new DocBookmarks that is not stored in
	 * docBookmarksById. Basic bookmarks go into its list, and into pages unless they are extras.
	 * Other types go into the per-type list the DocBookmarks constructor prepared. Any failure
	 * returns null.
	 */
	public DocBookmarks getDocBookmarks(String ofDocPrefix) {
		try {
			String[] parts = ofDocPrefix.substring(1).split("_");
			int publicationId = Integer.parseInt(parts[0], 36);
			int documentId = Integer.parseInt(parts[1], 36);
			Date date = new Date(Long.parseLong(parts[2], 36));

			DocBookmarks docBookmarks = new DocBookmarks(this, publicationId, documentId, date);
			int count = getPrefixChars().length;
			final String[] prefixes = new String[count];
			for (int i = 0; i < prefixes.length; i++) {
				// Swaps the leading '.' for each type character. For example, ".11_a_k0_" with a
				// registered 'x' also matches names starting "x11_a_k0_".
				prefixes[i] = getPrefixChars()[i] + ofDocPrefix.substring(1);
			}
			File[] files = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String s) {
					for (int i = 0; i < prefixes.length; i++) {
						if (s.startsWith(prefixes[i])) {
							return true;
						}
					}
					return false;
				}
			});
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				Bookmark bookmark = createBookmarkFromFile(f);
				if (bookmark != null) {
					if (bookmark.getTypeChar() == BASIC_TYPE_CHAR) {
						docBookmarks.bookmarks.add(bookmark);
						if (!bookmark.isExtra)
							docBookmarks.pages.add(bookmark.page);
					} else {
						LinkedList<Bookmark> typeBookmarks = docBookmarks.bookmarksByType.get(bookmark.getTypeChar());
						typeBookmarks.add(bookmark);
					}
				}
			}
			return docBookmarks;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * With a null bitmap, it creates the file, or keeps an existing one, with no content.
	 * Otherwise it writes the bitmap as a PNG. The name must follow the bookmark format, since
	 * BasicBookmark parses it; any failure returns null.
	 */
	public Bookmark createBookmark(Bitmap view, String fileBaseName) {
		FileOutputStream output = null;
		try {
			File file = new File(directory, fileBaseName);
			BasicBookmark result = null;
			if (view == null) {
				if (!file.exists())
					file.createNewFile();
				return new BasicBookmark(file, this);
			} else {
				output = new FileOutputStream(file);
				// scale down so that the 4-byte-per-pixel data stays within maxThumbBytes
				if ((view.getWidth() * view.getHeight()) * 4 > maxThumbBytes) {
					double width = view.getWidth();
					double height = view.getHeight();
					double scale = Math.sqrt(maxThumbBytes * width / (4 * height));
					int w2 = (int) Math.round(scale);
					int h2 = (int) Math.round(height * scale / width);
					Point size = new Point(w2, h2);
					view = Bitmap.createScaledBitmap(view, size.x, size.y, true);
				}
				view.compress(Bitmap.CompressFormat.PNG, 100, output);
				result = new BasicBookmark(file, this);
				return result;
			}
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				output.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Moves the bookmark to the front. When a newly added one pushes the list past 20, the last
	 * one is removed and its thumbnail is recycled and cleared, so its next loadThumbnail decodes
	 * again.
	 */
	synchronized void markRecentlyUsed(Bookmark bookmark){
		boolean exist = recentBookmarks.remove(bookmark);
		recentBookmarks.addFirst(bookmark);
		if (!exist && recentBookmarks.size() > 20) {
			Bookmark bkm = recentBookmarks.removeLast();

			synchronized (bkm){
				if (bkm.thumbnail != null){
					bkm.thumbnail.recycle();
					bkm.thumbnail = null;
				}
			}

		}
	}
}
