/*
 * Keeps per-device reading state for articles and caches article content, all in one directory.
 * Read ids and theme update dates are loaded once in the private constructor, which is reached
 * through init and getInstance. Each change to them rewrites the whole matching file.
 * loadArticleContent looks for content in a per-article cache file, then in the document's media,
 * then in articles already held by the themes. Failing those, it can start
 * UpdateArticleContentTask, which fetches content over HTTP, merges it, caches it and reports
 * through notifyUpdated. Listeners are held weakly and told about read-state changes and content
 * updates.
 */
package com.obnomex.landeszeitung.xmlfeatures;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Speichert Lese-Status von Presse- und Themenmonitor-Artikeln.
 */
public class ArticleManager {
	
	/**
	 * Singleton set by init. It stays null until init runs, so callers of getInstance, and
	 * loadArticleContent, depend on init having been called first.
	 */
	private static ArticleManager instance = null;
	
	/**
	 * Initialisiert den ArticleManager.
	 * 
	 * @param directory Der Speicherort des {@link ArticleManager}.
	 */
	public static void init(String directory) {
		// Calling init again replaces the instance and reloads state from the given directory;
		// anyone holding the old instance keeps its separate lists.
		instance = new ArticleManager(directory);
	}
	
	public static ArticleManager getInstance() {
		return instance;
	}
	
	private File directory;
	/**
	 * Article ids marked read, in insertion order. They are searched linearly and persisted to
	 * .artreads as a count followed by one UTF string per id.
	 */
	private List<String> readArticleIds;
	/**
	 * Last-modified date per theme id, persisted to .themeUpdateDates as a count followed by pairs
	 * of an int key and a long millisecond value.
	 */
	private SparseArray<Date> themeUpdateDates;
	// media already resolved per document id
	private SparseArray<PdfMedia> mediaCache = new SparseArray<PdfMedia>();
	
	/**
	 * The listeners are the keys and the values are unused. Because the keys are weak, a listener
	 * that nothing else references drops out without being removed.
	 */
	private WeakHashMap<ArticleManagerListener, Void> listeners = new WeakHashMap<ArticleManager.ArticleManagerListener, Void>();
	public synchronized void addListener(ArticleManagerListener listener) {
		synchronized(listeners) {
			listeners.put(listener, null);
		}
	}
	private void notifyReadStateChanged(Article article) {
        synchronized(listeners) {
            // The keys are copied first, so a listener that registers another listener during its
            // callback does not disturb iteration over the live map.
            ArrayList<ArticleManagerListener> l = new ArrayList<ArticleManagerListener>();
            for(ArticleManagerListener listener: listeners.keySet()) {
            	l.add(listener);
            }
            for(ArticleManagerListener listener: l) {
            	listener.onArticleReadStateChanged(article);
            }
        }
	}
	/**
	 * Static and given the instance explicitly so the task's onPostExecute can call it. It posts
	 * one event for the whole batch, then calls each listener once per article; 2 listeners and 3
	 * articles give 6 onArticleUpdated calls.
	 */
	static void notifyUpdated(ArticleManager instance, Collection<Article> articles, boolean ok) {
		EV.post(ok ? "EvArticlesUpdated" : "EvArticlesUpdateFailed", articles);
		synchronized(instance.listeners) {
			ArrayList<ArticleManagerListener> l = new ArrayList<ArticleManagerListener>();
			for(ArticleManagerListener listener: instance.listeners.keySet()) {
				l.add(listener);
			}
			for(ArticleManagerListener listener: l) {
				for (Article article : articles) {
					listener.onArticleUpdated(article, ok);
				}
			}
		}
	}
	
	/**
	 * Markiert einen Artikel als gelesen.
	 * 
	 * @param article Der zu markierende Artikel.
	 */
	public synchronized void markRead(Article article) {
		// The id "-1" is never recorded, and an id already present causes no write and no
		// notification.
		if(!article.getArticleId().equals("-1")) {
			String id = article.getArticleId();
			if(!readArticleIds.contains(id)) {
				readArticleIds.add(id);
				// The whole list is rewritten for each new id, then listeners are told, all while
				// this instance's lock is held.
				saveReadArticles();
				notifyReadStateChanged(article);
			}
		}
	}
	
	/**
	 * Ein im Artikel-View geöffneter Artikel: der View übergibt statt der ID das JSON des
	 * Artikel-Elements (mit "articleId"). Markiert ihn als gelesen.
	 */
	public void openArticle(Article article) {
		String id = article.getArticleId();
		try {
			// A plain id such as "42" is not a JSON object, so the constructor throws and id stays
			// as it is. {"articleId":"42"} yields "42", and an object without that key keeps the
			// original string.
			id = new JSONObject(id).optString("articleId", id);
		} catch (org.json.JSONException plainId) {
			// already a plain id
		}
		// A new Article with the extracted id and the same document id is what gets marked and
		// passed to listeners.
		markRead(new Article(id, article.getDocumentId()));
	}

	/**
	 * Markiert einen Artikel als ungelesen.
	 * 
	 * @param article Der zu markierende Artikel.
	 */
	public synchronized void markUnread(Article article) {
		if(!article.getArticleId().equals("-1")) {
			String id = article.getArticleId();
			// Unknown ids are ignored without a write or notification.
			if(readArticleIds.contains(id)) {
				readArticleIds.remove(id);
				saveReadArticles();
				notifyReadStateChanged(article);
			}
		}
	}
	
	/**
	 * Liest den Lese-Status eines {@link Article} ein.
	 * 
	 * @param article Der zu lesende Artikel.
	 * @return Wahrheitswert, ob der Artikel im lokalen Gerätes-Speicher als gelesen markiert ist.
	 */
	public synchronized boolean isRead(Article article) {
		// Reports "-1" as unread, matching markRead never storing it.
		if(article.getArticleId().equals("-1"))
			return false;
		return readArticleIds.contains(article.getArticleId());
	}
	
	/**
	 * Liest Lese-Status eines {@link Article} anhand seiner ID ein.
	 * 
	 * @param articleId Die ID des zu lesenden Artikels.
	 * @return <b>true</b>, wenn der Artikel im lokalen Gerätes-Speicher als gelesen markiert ist.
	 */
	public synchronized boolean isReadId(String articleId) {
		if(articleId.equals("-1"))
			return false;
		return readArticleIds.contains(articleId);
	}
	
	/**
	 * Speichert die Lese-Status der Artikel. 
	 */
	@SuppressWarnings("resource")
	private synchronized void saveReadArticles() {
		FileOutputStream fosOut = null;
		DataOutputStream dosOut = null;
		try {
			// The file is opened without append, so it is truncated and rewritten in full; any
			// failure is swallowed.
			File articleFile = new File(directory, ".artreads");
			fosOut = new FileOutputStream(articleFile, false);
			dosOut = new DataOutputStream(fosOut);
			// std write operation
			dosOut.writeInt(readArticleIds.size());
			for(int i=0; i<readArticleIds.size(); i++) {
				dosOut.writeUTF(readArticleIds.get(i)); // write article id to file
			}
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fosOut.close(); } catch(Throwable ignore) {}
			try { dosOut.close(); } catch(Throwable ignore) {}
		}
	}
	
	public Date getThemeUpdateDate(Theme theme) {
		return themeUpdateDates.get(theme.getId());
	}
	
	/**
	 * Updates the in-memory date, then rewrites the whole file with every theme's date; a null
	 * date changes nothing.
	 */
	private void saveThemeUpdateDate(Date updateDate, Theme theme) {
		if(updateDate != null) {
			themeUpdateDates.put(theme.getId(), updateDate);
			
			FileOutputStream fosOut = null;
			DataOutputStream dosOut = null;
			try {
				File updateDateFile = new File(directory, ".themeUpdateDates");
				fosOut = new FileOutputStream(updateDateFile, false);
				dosOut = new DataOutputStream(fosOut);
				// std write operation
				int updateDateCount = themeUpdateDates.size();
				dosOut.writeInt(updateDateCount);
				// SparseArray keeps its keys sorted, so the file lists themes in ascending id
				// order.
				for(int i=0; i<updateDateCount; i++) {
					int key = themeUpdateDates.keyAt(i);
					Date d = themeUpdateDates.get(key);
					dosOut.writeInt(key);
					dosOut.writeLong(d.getTime());
				}
			} catch(Throwable t) {
				// fail silently
			} finally {
				// close streams
				try { fosOut.close(); } catch(Throwable ignore) {}
				try { dosOut.close(); } catch(Throwable ignore) {}
			}
		}
	}
	
	private ArticleManager(String directory) {
		this.directory = new File(directory);
		if(!this.directory.exists()) this.directory.mkdirs();

		
		readArticleIds = new ArrayList<String>();
		themeUpdateDates = new SparseArray<Date>();
		
		// Read ids come from .artreads. Only if that file is missing is the older .artread format
		// read; its int ids are converted to strings, saved in the new format, and the old file is
		// deleted.
		synchronized(this) { // load
			readArticleIds.clear();
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				File oldFile = new File(directory, ".artreads");
				if(!oldFile.exists()) {
					// migrate the legacy file holding numeric ids
					oldFile = new File(directory, ".artread");
					if(oldFile.exists()) {
						fis = new FileInputStream(oldFile);
						dis = new DataInputStream(fis);
						// std read operation
						final int ids = dis.readInt();
						for(int i=0; i<ids; i++) {
							final int id = dis.readInt();
							// An int id such as 1234 becomes the string "1234", the form the rest
							// of the class compares.
							readArticleIds.add(Integer.toString(id)); // add to array
						}
						// The old file is deleted only after this call; if reading throws first,
						// the catch skips both steps and the old file stays for the next start.
						saveReadArticles();
						oldFile.delete();
					}
				} else {
					fis = new FileInputStream(oldFile);
					dis = new DataInputStream(fis);
					// std read operation
					final int ids = dis.readInt();
					for(int i=0; i<ids; i++) {
						readArticleIds.add(dis.readUTF()); // add to array
					}
				}
			} catch(Throwable t) {
				// fail silently
			} finally {
				// close streams
				try { fis.close(); } catch(Throwable ignore) {}
				try { dis.close(); } catch(Throwable ignore) {}
			}
		}
		
		// Theme dates load separately. A missing file leaves the map empty, and a corrupt one
		// leaves whatever pairs were read before the failure.
		themeUpdateDates.clear();
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			File oldFile = new File(directory, ".themeUpdateDates");
			if(oldFile.exists()) {
				fis = new FileInputStream(oldFile);
				dis = new DataInputStream(fis);
				// std read operation
				final int updateDateCount = dis.readInt();
				for(int i=0; i<updateDateCount; i++) {
					final int key = dis.readInt();
					final long time = dis.readLong();
					themeUpdateDates.put(key, new Date(time)); // put to array
				}
			}
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fis.close(); } catch(Throwable ignore) {}
			try { dis.close(); } catch(Throwable ignore) {}
		}
	}

	/**
	 * Returns the cached media for the document id, otherwise loads it only when the document's
	 * download directory reports state 3. A null document or a null load gives null, and null
	 * results are not cached, so the load is tried again on the next call.
	 */
	public PdfMedia getMedia(PdfDocument document) {
		PdfMedia media = null;
		if(document != null) {
			Integer documentId = document.getDocumentId();
			if(mediaCache.get(documentId) != null) {
				media = mediaCache.get(documentId);
			} else if(App.getInstance().getDownloadDir(document).getState() == 3) {
				PdfMedia loadedMedia = PdfMediaManager.getInstance().getMediaForDocument(document);
				if(loadedMedia != null) {
					mediaCache.put(documentId, loadedMedia);
					media = loadedMedia;
				}
			}
		}
		return media;
	}

	/**
	 * Reads .theme<id> as a count followed by that many serialized articles. A missing file gives
	 * an empty list, and a read failure returns the articles read up to that point.
	 */
	public List<Article> loadThemeArticles(Theme theme) {
		List<Article> articles = new ArrayList<Article>();
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			File themeFile = new File(directory, ".theme" + theme.getId());
			if(themeFile.exists()) {
				fis = new FileInputStream(themeFile);
				dis = new DataInputStream(fis);
				// std read operation
				final int articleCount = dis.readInt();
				for(int i=0; i<articleCount; i++) {
					articles.add(new Article(dis));
				}
			}
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fis.close(); } catch(Throwable ignore) {}
			try { dis.close(); } catch(Throwable ignore) {}
		}
		return articles;
	}

	/**
	 * Overwrites .theme<id> in the format loadThemeArticles reads; null articles are written as a
	 * count of 0.
	 */
	public void writeThemeArticles(Theme theme, List<Article> articles, boolean saveUpdateDate) {
		FileOutputStream fosOut = null;
		DataOutputStream dosOut = null;
		try {
			File themeFile = new File(directory, ".theme" + theme.getId());
			fosOut = new FileOutputStream(themeFile, false);
			dosOut = new DataOutputStream(fosOut);
			// std write operation
			if(articles != null) {
				dosOut.writeInt(articles.size());
				for(int i=0; i<articles.size(); i++) {
					articles.get(i).writeTo(dosOut);
				}
			} else {
				dosOut.writeInt(0);
			}
			// The update date is stored only after all articles were written; if writing throws,
			// the stored date is left unchanged.
			if(saveUpdateDate) {
				saveThemeUpdateDate(theme.getLastModified(), theme);
			}
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fosOut.close(); } catch(Throwable ignore) {}
			try { dosOut.close(); } catch(Throwable ignore) {}
		}
	}

	/**
	 * Writes the articles in the same count-plus-records format under the given name in the
	 * manager's directory. Returns that file, or null if anything fails; the finally block still
	 * closes the streams after the return.
	 */
	public File writeArticles(List<Article> articles, final String fileName) {
		FileOutputStream fosOut = null;
		DataOutputStream dosOut = null;
		try {
			File oldFile = new File(directory, fileName);
			fosOut = new FileOutputStream(oldFile, false);
			dosOut = new DataOutputStream(fosOut);
			// std write operation
			dosOut.writeInt(articles.size());
			for(int i=0; i<articles.size(); i++) {
				articles.get(i).writeTo(dosOut);
			}
			return oldFile;
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fosOut.close(); } catch(Throwable ignore) {}
			try { dosOut.close(); } catch(Throwable ignore) {}
		}
		return null;
	}
	
	// -----------------------------------------------------
	// -----------------------------------------------------
	
	public boolean loadArticleContent(Article a, boolean async) {
		// Returns true when the article ends up with content, trying in order: existing content,
		// cache file, document media, matching theme articles. A null document skips all local
		// lookups. If content is still missing and async is true, a remote fetch starts and false
		// is returned at once; with async false nothing is fetched.
		if(a == null) { return false; } // no article, no content!
		boolean contentMissing = false;
		if(a.getDocument() != null) {
			JSONObject content = null;
			
			// 1. look in cache folder
			if(!a.hasContent()) {
				final int NO_CONTENT = 0, CACHED = 1;
				int artSource = NO_CONTENT;
				
	            try {
	                // The cache name joins the article and document ids, e.g. article "42" in
	                // document 7 gives .article42.7.
	                String fileName = ".article"+a.getArticleId()+"."+a.getDocumentId();
	        		final File artFile = new File(directory, fileName);
	        		if(artFile.exists()) {

	    				FileInputStream fis = null;
	    				DataInputStream dis = null;
	    				try {
	    					fis = new FileInputStream(artFile);
	    					dis = new DataInputStream(fis);
	    					// std read operation
	    					final String contentStr = dis.readUTF();
	    					content = new JSONObject(contentStr);
	    					artSource = CACHED;
	    				} catch(Throwable t) {
	    					// fail silently
	    				} finally {
	    					// close streams
	    					try { fis.close(); } catch(Throwable ignore) {}
	    					try { dis.close(); } catch(Throwable ignore) {}
	    				}
	        		}
	            } catch(Throwable t) {}
				// depending on content source, set information
				switch(artSource) {
					case CACHED:
						if(content != null) {
							a.setContent(content);
						}
						break;
					case NO_CONTENT:
					default:
						// do nothing. no content found
						break;
				}
				// if there is still no content
				if(!a.hasContent()) {
					
					// 2. try to grab media by document id
					if(App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getPdfPlaces() != null) {
						// Goes through the singleton's media cache. Each link of the App chain is
						// checked above, so a missing app state simply skips this step.
						PdfDocument d = App.getInstance().getAppState().getPdfPlaces().getDocumentById(a.getDocumentId());
						a.setMedia(instance.getMedia(d));
					}
					
					
					// 3. check if there's no content yet
					
					if (!a.hasContent()){
						 // 3. try to find article in themenmonitor theme cache
						
						String articleId = a.getArticleId();
						int page = a.getPage();
						int documentId = a.getDocumentId();
						JSONObject themeContent = null;
					
						if(ThemenMonitorManager.getInstance() != null && ThemenMonitorManager.getInstance().getThemes() != null) {
						
							themeSearch:
							for(Theme t: ThemenMonitorManager.getInstance().getThemes()) {
								for(Article a2: t.getArticles()) { 
									// A theme article counts as the same only when article id,
									// page and document id all match. The labelled break stops at
									// the first hit across all themes.
									if(a2.getArticleId().equals(articleId) && a2.getPage()==page && a2.getDocumentId()==documentId) {
										themeContent = a2.getContent();
										break themeSearch;
									}
								}
							}
						}
						if(themeContent != null) {
							a.setContent(themeContent);
						}
						// contentMissing is set only on this path. Content found in the cache file
						// or through the media leaves it false, so true is returned.
						contentMissing = !a.hasContent();
					}
				}
			}
			if(!contentMissing) {
				return true;
			}
		}
		// no content loaded. try load from remote
		if(async) {
			List<Article> al = new ArrayList<Article>();
			al.add(a); // add article to list
			// The async flag is also passed as parallel, so here the task always runs on the
			// thread pool executor.
			updateArticleContent(al, async);
		}
		return false;
	}

	public void deleteArticleContent(Article a) {
		if(a != null) {
			try {
				String fileName = ".article"+a.getArticleId()+"."+a.getDocumentId();
				// Deletes the cache file that loadArticleContent reads; a missing file or a
				// failure is ignored.
				new File(directory, fileName).delete();
			} catch(Throwable t) {}
		}
	}
	
	public void saveArticleContent(Article a, final JSONObject content) {
		FileOutputStream fosOut = null;
		DataOutputStream dosOut = null;
		try {
			String fileName = ".article"+a.getArticleId()+"."+a.getDocumentId();
			final File f = new File(directory, fileName);
			fosOut = new FileOutputStream(f, false);
			dosOut = new DataOutputStream(fosOut);
			// std write operation
			dosOut.writeUTF(content.toString());
		} catch(Throwable t) {
			// fail silently
		} finally {
			// close streams
			try { fosOut.close(); } catch(Throwable ignore) {}
			try { dosOut.close(); } catch(Throwable ignore) {}
		}
	}

	public void updateArticleContent(List<Article> articles, boolean parallel) {
		// parallel picks the shared thread pool; otherwise execute() uses AsyncTask's default
		// executor.
		UpdateArticleContentTask task = new UpdateArticleContentTask(articles);
		if(parallel) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	// -----------------------------------------------------
	// -----------------------------------------------------
	
	public interface ArticleManagerListener {
		public void onArticleReadStateChanged(Article article);
		public void onArticleUpdated(Article article, boolean ok);
	}
	
	/**
	 * Runs the HTTP fetch off the UI thread and reports in onPostExecute. A null result, returned
	 * when there is no URL or no articles, is reported as failure.
	 */
	private class UpdateArticleContentTask extends AsyncTask<Void, Void, Platform.PlatformResult> {
		
		public UpdateArticleContentTask(List<Article> articles) {
			super();
			this.articles = articles;
		}

		private List<Article> articles = null;
		
		@Override
		protected Platform.PlatformResult doInBackground(Void... params) {
			Platform.PlatformResult res = null;
			if(articles != null) {
				String contentUrl = null;
				if(App.getInstance() != null && App.getInstance().getAppState() != null && App.getInstance().getAppState().getMainJson() != null) {
					// The endpoint comes from the main JSON's "Articles" parameter; without it no
					// request is made.
					contentUrl = App.getInstance().getAppState().getMainJson().getParameter("Articles");
				}
				Map<String, String> articlePostArgs = null;
				try {
					final JSONArray articleArray = new JSONArray();
					for(Article a: articles) {
						final JSONObject articleObj = new JSONObject();
						articleObj.put("document", a.getDocumentId());
						articleObj.put("article", a.getArticleId());
						articleArray.put(articleObj);
					}
					if(articleArray.length() > 0) {
						final JSONObject obj = new JSONObject();
						obj.put("articles", articleArray);
						articlePostArgs = new HashMap<String, String>();
						// The body is sent as one form value, e.g.
						// articles={"articles":[{"document":7,"article":"42"}]}.
						articlePostArgs.put("articles", obj.toString());
					}
				} catch(Throwable t) {
					
				}
				if(contentUrl != null && articlePostArgs != null) {
					res = new Platform.PlatformResult();
					try {
						HttpHelper.Response<String> artResp = HttpHelper.fetchPutWithParams(contentUrl, articlePostArgs);
						if(artResp.isSuccess()) {
							String artStr = artResp.getBody();
							// Only a body whose first non-blank character is '[' counts. An empty
							// body makes charAt throw, which the catch below turns into failure.
							String firstValidChar = artStr.trim().charAt(0) + "";
							if(firstValidChar.equals("[")) {
								res.data = true;
								final JSONArray responseArray = new JSONArray(artStr);
								for(int i=0; i<responseArray.length(); i++) {
									final JSONObject articleObj = responseArray.getJSONObject(i);
									final String artId = articleObj.optString("articleId", "-1");
									for(Article a: this.articles) {
										// Matching uses the article id only, so every requested
										// article with that id, whatever its document, receives
										// the same fields.
										if(a.getArticleId().equals(artId)) {
											JSONObject source = a.getContent();
											// an article without content yet takes the fields as its content
											if(source == null) source = new JSONObject();
											// write field by field
											Iterator<String> keys = articleObj.keys();
											while(keys.hasNext()) {
												String key = keys.next();
												Object ob = articleObj.get(key);
												source.put(key, ob);
											}
											// Cached first so loadArticleContent finds it next
											// time, then set on the article object the caller
											// holds.
											ArticleManager.this.saveArticleContent(a, source);
											a.setContent(source);
										}
									}
								}
							} else {
								res.data= null; // maybe parsed wrong
							}
						} else {
							res.success = false; // Wrong response-status
						}
					} catch (Exception e) {
						res.success = false; // An error has occurred
						res.data = null;
					}
				}
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult res) {
			super.onPostExecute(res);
			// Runs on the UI thread. ok is true only when data was set to true, which happens only
			// for an array body; every other outcome reports failure for every article.
			notifyUpdated(ArticleManager.this, articles, res != null && res.data != null && (Boolean)res.data);
		}
		
	}
}
