/*
 * Holds one document's media description, a JSON object whose keys are 1-based page numbers as
 * strings and whose values are arrays of item objects, and turns each page's array into typed
 * items. getItems looks up a 0-based page, hands the array to parseItems, which picks an inner
 * subclass by "media_type", and caches the resulting list per page. The item classes are inner,
 * non-static classes, so their constructors resolve file names against the enclosing instance's
 * directory; directory must be set before any page is parsed. Each item keeps its raw JSON and its
 * box in a 768×1024 space, which scaleToFit maps onto a container. areaComparator orders items by
 * box area.
 */
package com.obnomex.p4p.pdfmedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfMedia {

	/**
	 * Folder holding media.json and the media files; PdfMediaManager assigns it directly after
	 * construction, and item constructors read it.
	 */
	protected File directory;
	/**
	 * Keys start at "1" for the first page, so page index p is looked up as p+1.
	 */
	protected JSONObject mediaJson;
	
	/**
	 * Keyed by 0-based page. Only non-null parse results are stored, so a page with no items is
	 * looked up again on every call.
	 */
	protected HashMap<Integer, List<PdfMediaItem>> itemCache;
	
	/**
	 * Package-private: the fields are filled in by PdfMediaManager.loadMedia or
	 * getMediaForDocument.
	 */
	PdfMedia() {
		itemCache = new HashMap<Integer, List<PdfMediaItem>>();
	}
	
	/**
	 * Builds a standalone article with index and documentIndex 0. Returns null when a required key
	 * (media_type, width, height, x, y, page) is missing or media_type is not article_json.
	 */
	public PdfArticleJson createArticleJson(JSONObject json, String articleId) {
		try {
			PdfArticleJson articleJson = new PdfArticleJson(json, articleId);
			return articleJson;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each entry's position in the array becomes the item's index and the page argument its
	 * documentIndex. Unknown media types are skipped. If any entry throws, for instance by lacking
	 * a required key, the whole page is dropped and null is returned.
	 */
	public List<PdfMediaItem> parseItems(JSONArray jsonArray, int page) {
		try {
			List<PdfMediaItem> items = new ArrayList<PdfMediaItem>(5);

			for (int xi = 0; xi < jsonArray.length(); ++xi) {
				final JSONObject itemJsonObject = jsonArray.getJSONObject(xi);
				final String mediaType = itemJsonObject.getString("media_type");
				PdfMediaItem item = null;

				if (mediaType.equals("article_html")) {
					item = new PdfArticleHtml(itemJsonObject, xi, page);
				} else if (mediaType.equals("video_embedded") || mediaType.equals("video") ||mediaType.equals("youtube_video")) {
					item = new PdfVideo(itemJsonObject, xi, page);
				} else if (mediaType.equals("video_embedded_auto") || mediaType.equals("video_auto")) {
					// The auto-play types are added here directly; continue skips the null check
					// below.
					items.add(new PdfVideo(itemJsonObject, xi, page, true));
					continue;
				} else if (mediaType.equals("html5")) {
					item = new PdfHtml5(itemJsonObject, xi, page);
				} else if (mediaType.equals("url") || mediaType.equals("marketing_url")) {
					item = new PdfViewable(itemJsonObject, xi, page);
				} else if (mediaType.equals("pdf_page")) {
					item = new PdfPage(itemJsonObject, xi, page);
				} else if (mediaType.equals("article_json")) {
					item = new PdfArticleJson(itemJsonObject, xi, page);
				} else if (mediaType.equals("black_box")) {
					item = new PdfBlackBox(itemJsonObject, xi, page);
				} else if (mediaType.equals("photo")) {
					item = new PdfPhoto(itemJsonObject, xi, page);
				} else if (mediaType.equals("gallery")) {
					item = new PdfGallery(itemJsonObject, xi, page);
				} else if (mediaType.equals("gallery_embedded")) {
					item = new PdfGalleryEmbedded(itemJsonObject, xi, page);
				} else if (mediaType.equals("brightcove")) {
					item = new PdfVideoBrightcove(itemJsonObject, xi, page);
				}

				if (item != null) {
					items.add(item);
				}
			}
			
			return items;
		} catch (Throwable th) {

		}

		// Reached only after a Throwable was caught above.
		return null;
	}
	
	public File getDirectory() {
		return directory;
	}
	
	/**
	 * Page is 0-based: page 0 reads key "1". Returns null when the key is missing, its array is
	 * empty or parsing fails. A cached list is returned as the same instance to every caller.
	 */
	public List<PdfMediaItem> getItems(int page) {
		List<PdfMediaItem> pageItems = this.itemCache.get(page);
		if (pageItems != null)
			return pageItems;
		
		try {
			final JSONArray jsonArray = mediaJson.getJSONArray(Integer.toString(page+1));
			if (jsonArray.length() == 0)
				return null;
			
			pageItems = parseItems(jsonArray, page);
			if (pageItems != null)
				this.itemCache.put(page, pageItems);
			return pageItems;
		} catch (JSONException e) {
			// Keine Items auf der Seite
			return null;
		}

	}
	
	/**
	 * Raw array for a 0-based page, neither parsed nor cached; a missing key gives a new empty
	 * array instead of null.
	 */
	public JSONArray getPageJson(int page) {
		try {
			final JSONArray jsonArray = mediaJson.getJSONArray(Integer.toString(page+1));
			return jsonArray;
		} catch (JSONException e) {
			return new JSONArray();
		}		
	}
	
	/**
	 * Base type for every media entry; as an inner class it needs an enclosing PdfMedia.
	 */
	public class PdfMediaItem {
		protected JSONObject json;
		protected String mediaType;
		protected String mediaSource;
		/**
		 * Filled only when media_source is a JSON array.
		 */
		protected String[] mediaSources;
		protected JSONObject properties;
		
		protected int width;
		protected int height;
		protected int x;
		protected int y;
		protected int page;

		/**
		 * Position of the entry within its page's array.
		 */
		protected int index = 0;
		/**
		 * The 0-based page passed by parseItems, or 0 for items made by createArticleJson.
		 */
		protected int documentIndex;
		
		/**
		 * Reused by every scaleToFit call and returned by getBounds, so it holds the last scaling
		 * result and is empty before the first one.
		 */
		protected RectF scaledRect = new RectF();;
		protected RectF offsetRect = new RectF();;

		/**
		 * The keys media_type, width, height, x, y and page are required; a missing one throws
		 * JSONException.
		 */
		public PdfMediaItem(JSONObject jsonObject, int index, int documentIndex) throws JSONException
		{
			this.json = jsonObject;
			this.mediaType = jsonObject.getString("media_type");
			this.width = jsonObject.getInt("width");
			this.height = jsonObject.getInt("height");
			this.x = jsonObject.getInt("x");
			this.y = jsonObject.getInt("y");
			this.page = jsonObject.getInt("page");
			this.index = index;
			this.documentIndex = documentIndex;
			
			if (jsonObject.has("media_source")) {
				// If media_source is a plain string, getJSONArray throws, the error is swallowed
				// and mediaSources stays null.
				try {
					JSONArray sources = jsonObject.getJSONArray("media_source");
					this.mediaSources = new String[sources.length()];
					for (int i=0; i<sources.length(); i++) {
						this.mediaSources[i] = sources.getString(i);
					}
				} catch (Throwable th) {
					
				}
				// Read in both cases; PdfArticleHtml later parses it with new JSONArray, so it
				// relies on getting the array's JSON text here.
				this.mediaSource = jsonObject.getString("media_source");
			}
			if (jsonObject.has("properties")) {
				this.properties = jsonObject.getJSONObject("properties");
			}
		}
		
		public int getIndex() {
			return index;
		}
		
		/**
		 * A value of the item's "properties" object, null when it has none.
		 */
		public String getProperty(String key) {
			if (properties == null)
				return null;
			return properties.optString(key, null);
		}
		
		public JSONObject getJson() {
			return json;
		}
		
		public RectF getBounds() {
			return scaledRect;			
		}
		
		public String getMediaSource() {
			return mediaSource;
		}
		
		/**
		 * Dividing by the smaller pdf/container ratio picks the larger container/pdf factor.
		 * Container 384×512: ratios 1024/512=2 and 768/384=2, so the scale is 0.5 and an item at
		 * x=100, y=200, 300×100 maps to (50, 100, 200, 150). Container 1536×1024: ratios 1 and
		 * 0.5, so the scale is 2.
		 */
		public RectF scaleToFit(float containerWidth, float containerHeight) {
			float pdfWidth = 768;
			float pdfHeight = 1024;
			
			float scaleTarget = 1.0f;
			// nutze die maximal moegliche skalierung m.a.W. nehme den b/h faktor der am kleinsten ist
			scaleTarget = 1.0f / (Math.min(pdfHeight / containerHeight, pdfWidth / containerWidth));

			// Writes into the shared scaledRect, so callers holding a previous result see it
			// change.
			scaledRect.set(x * scaleTarget, y
					* scaleTarget, x * scaleTarget + width * scaleTarget, y
					* scaleTarget + height * scaleTarget);
			
			return scaledRect;
		}
		
		/**
		 * Copies rect into the reused offsetRect and shifts it by the container's top-left, giving
		 * coordinates relative to the container: left 50 with containerRect.left 20 gives 30.
		 */
		public RectF translateToRect(RectF rect, final Rect containerRect) {
			offsetRect.set(rect);
			offsetRect.offset(-containerRect.left, -containerRect.top);
			return offsetRect;
		}
		
		public int getPage() {
			return page;
		}
		
		public int getDocumentIndex() {
			return documentIndex;
		}
		
		public String getMediaType() {
			return mediaType;
		}
	}

	// 1 media_source
	// 2 media_type
	// 3 x
	// 4 y
	// 5 page
	// 6 width / height
	
	public class PdfArticleHtml extends PdfMediaItem {

		protected File bigFile;
		protected String bigUrl;
		
		protected File smallFile;
		protected String smallUrl;
		
		protected File otherFile;
		protected String otherUrl;
		
		protected PdfArticleHtml(JSONObject jsonObject, int index,
				int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			// Case-insensitive check; parseItems only passes the exact "article_html".
			if (!mediaType.equalsIgnoreCase("article_html"))
				throw new JSONException("Bad media type!");
			
			// mediaSource must be JSON array text of file names. "big" is tested before "small",
			// so a name containing both counts as big; a later name of the same kind overwrites an
			// earlier one.
			JSONArray sublist = new JSONArray(mediaSource);
			for (int i=0; i<sublist.length(); i++) {
				String fn = sublist.getString(i);
				if (fn.contains("big")) {
					bigFile = new File(directory, fn);
					bigUrl = "file://" + bigFile.getAbsolutePath();					
				} else if (fn.contains("small")) {
					smallFile = new File(directory, fn);
					smallUrl = "file://" + smallFile.getAbsolutePath();
				} else {
					otherFile = new File(directory, fn);
					otherUrl = "file://" + otherFile.getAbsolutePath();
				}
	 		}
		}

		@Override
		public String getMediaSource() {
			return otherUrl;
		}

		public String getBigUrl() {
			return bigUrl;
		}

		public String getOtherUrl() {
			return otherUrl;
		}

		public String getSmallUrl() {
			return smallUrl;
		}
	}

	public class PdfVideo extends PdfMediaItem {

		protected File file;
		
		protected PdfVideo(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			// Resolved against directory even for youtube_video, where mediaSource is a URL;
			// playVideo uses the file only for the other types.
			file = new File(directory, mediaSource);
		}	
		
		
		/**
		 * Used by parseItems for the video_embedded_auto and video_auto types.
		 */
		protected PdfVideo(JSONObject jsonObject, int index, int documentIndex, boolean auto) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			file = new File(directory, mediaSource);
		}
		
		public boolean playVideo(final Context activity, final CharSequence chooserTitle) { 
			try {
				Uri videoUri = null;
				
				if (this.mediaType.equalsIgnoreCase("youtube_video")) {
					videoUri = Uri.parse(this.mediaSource);
				}
				else if (file.exists()) {
					videoUri = Uri.parse("file://" + file.getAbsolutePath()); 
				}

				Intent intentPlayVideo = new Intent(android.content.Intent.ACTION_VIEW);
				intentPlayVideo.setDataAndType(videoUri, "video/*");
				activity.startActivity(Intent.createChooser(intentPlayVideo, chooserTitle));
				
				return true;
			} catch (Throwable th) {
				return false;
			}	
		}
	}

	public class PdfVideoBrightcove extends PdfMediaItem {
		private String mediaSource2;
		
		protected PdfVideoBrightcove(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			this.mediaSource2 = this.mediaSource;
		}

		public String getBrightcoveSource() {
			return this.mediaSource2;
		}
	}

	public class PdfHtml5 extends PdfMediaItem {

		protected File indexFile;
		
		protected PdfHtml5(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			// The HTML5 package sits in a folder named after mediaSource with dots turned into
			// underscores: "promo.zip" gives folder "promo_zip" with index.html inside.
			File dir = new File(directory, mediaSource.replace('.', '_'));
			indexFile = new File(dir, "index.html");
		}

		public File getIndexFile() {
			return indexFile;
		}	
	}
	
	public class PdfPage extends PdfMediaItem {
		
		/**
		 * Target page stored 0-based.
		 */
		private int goToPage = 0;

		protected PdfPage(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			if (jsonObject.has("goToPage"))
				goToPage = jsonObject.getInt("goToPage");
			
			// The JSON value is 1-based: 5 becomes 4. An absent key and a value of 1 both give 0;
			// values of 0 or below are kept unchanged.
			if (goToPage > 0)
				goToPage--;
		}

		public int getGoToPage() {
			return goToPage;
		}	
	}
	
	/**
	 * Article item whose getValue supplies placeholder values to PdfArticleJsonHtmlLoader.
	 */
	public class PdfArticleJson extends PdfMediaItem implements PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider {
		private String articleIdString;
		private int articleId = -1;
		private int documentId;
		private String hauptzeile;
		private String kurztitel;
		private String buch;
		private String resort;
		private String rubrik;
		private String teaser;
		private JSONObject content;
		
		/**
		 * Same as the three-argument form with index and documentIndex 0, then the given id
		 * replaces the one read from JSON; if it is null or empty, getId falls back to the numeric
		 * id.
		 */
		protected PdfArticleJson(JSONObject jsonObject, String articleId) throws JSONException {
			this(jsonObject, 0, 0);

			this.articleIdString = articleId;
		}
		
		protected PdfArticleJson(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			if (!mediaType.equalsIgnoreCase("article_json"))
				throw new JSONException("Bad media type!");
			
			articleId = jsonObject.optInt("articleId", -1);
			// optString without a fallback yields "" when the key is missing.
			this.articleIdString = jsonObject.optString("articleId");
			documentId = jsonObject.optInt("documentId", -1);
			hauptzeile = jsonObject.optString("hauptzeile", null);
			final String unterzeile = jsonObject.optString("unterzeile", null);
			teaser = jsonObject.optString("teaser", null);
			kurztitel = jsonObject.optString("kurztitel", null);
			final String autorzeile = jsonObject.optString("autorzeile", null);
			final String dachzeile = jsonObject.optString("dachzeile", null);
			final String vorspann = jsonObject.optString("vorspann", null);
			rubrik = jsonObject.optString("rubrik", null);
			buch = jsonObject.optString("buch", null);
			final String text = jsonObject.optString("text", null);
			content = jsonObject.optJSONObject("content");
			// Unlike the other text fields, a missing resort becomes "" rather than null.
			resort = jsonObject.optString("resort", "");
			final int rmId = jsonObject.optInt("rmId", -1);
			
			// Without an articleId, a numeric id is packed from index in the high 16 bits and
			// documentIndex in the low 16: index 2 on page 5 gives (2<<16)|5 = 131077.
			if (articleId == -1)
				articleId = (index << 16) | (documentIndex & 0xFFFF);
		}
		
		/**
		 * A missing articleId leaves articleIdString empty, so the packed numeric id is returned
		 * instead.
		 */
		public String getId() {
			if (this.articleIdString != null && !this.articleIdString.isEmpty())
				return this.articleIdString;
			else
				return Integer.toString(this.articleId); 
		}
		
		public String getContentValue(final String aKey) {
			if (content == null)
				return null;
			else {
				// A null key is passed on unchanged; other keys are trimmed, so " text " looks up
				// "text".
				final String key = aKey == null ? aKey : aKey.trim();
				return content.optString(key, null);
			}
		}
		
		public JSONObject getContent() {
			return content;
		}
		
		public int getDocumentId() {
			return documentId;
		}
		
		public String getKurztitel() {
			return kurztitel;
		}
		
		public String getBuch() {
			return buch;
		}

		public String getResort() {
			return resort;
		}
		
		public String getRubrik() {
			return rubrik;
		}
		
		public String getHauptzeile() {
			return hauptzeile;
		}
		
		public String getTeaser() {
			return teaser;
		}
		
		/**
		 * The value for a template placeholder {{key}}: the "content" entry of that name, else the
		 * article's own field of that name (hauptzeile, text, ...); null when neither exists.
		 */
		public String getValue(String key) {
			// A "content" entry wins over a top-level field of the same name; isNull keeps keys
			// holding JSON null returning null like missing keys.
			String value = getContentValue(key);
			if (value == null && key != null) {
				final String name = key.trim();
				if (json.has(name) && !json.isNull(name))
					value = json.optString(name, null);
			}
			return value;
		}
	}
	
	public class PdfPhoto extends PdfMediaItem {
		
		protected File file;

		protected PdfPhoto(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			
			// Resolved against the enclosing media directory.
			file = new File(directory, mediaSource);
		}
		
		public File getFile() {
			return file;
		}
	}
	
	/**
	 * Keeps parallel arrays of files, titles and descriptions, one slot per image. If media_source
	 * is absent, all three stay null.
	 */
	public class PdfGallery extends PdfMediaItem {
		protected File[] files;
		protected String[] titles;
		protected String[] descriptions;

		public PdfGallery(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
			// Array form: each file name is also the key into "properties" for its caption, so
			// properties {"a.jpg":{"title":"T"}} sets that slot's title to "T" and leaves its
			// description null.
			if (this.mediaSources != null) {
				this.files = new File[this.mediaSources.length];
				this.titles = new String[this.mediaSources.length];
				this.descriptions = new String[this.mediaSources.length];
				
				for (int i=0; i<this.mediaSources.length; i++) {
					files[i] = new File(directory, mediaSources[i]);
					if (this.properties != null) {
						final JSONObject propObj = this.properties.optJSONObject(this.mediaSources[i]);
						if (propObj != null) {
							titles[i] = propObj.optString("title", null);
							descriptions[i] = propObj.optString("description", null);
						}
					}
				}
			}
			else if (this.mediaSource != null) {
				this.files = new File[1];
				this.titles = new String[1];
				this.descriptions = new String[1];
				
				files[0] = new File(directory, this.mediaSource);
				if (this.properties != null) {
					final JSONObject propObj = this.properties.optJSONObject(mediaSource);
					if (propObj != null) {
						titles[0] = propObj.optString("title", null);
						descriptions[0] = propObj.optString("description", null);
					}
				}
			}
		}
		
		public String[] getDescriptions() {
			return descriptions;
		}
		
		public File[] getFiles() {
			return files;
		}
		
		public String[] getTitles() {
			return titles;
		}
	}
	
	/**
	 * Same data as PdfGallery under a separate type, so callers can tell the embedded variant
	 * apart.
	 */
	public class PdfGalleryEmbedded extends PdfGallery {
		public PdfGalleryEmbedded(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
		}		
	}
	
	/**
	 * Carries only the base item fields.
	 */
	public class PdfBlackBox extends PdfMediaItem {

		protected PdfBlackBox(JSONObject jsonObject, int index, int documentIndex)
				throws JSONException {
			super(jsonObject, index, documentIndex);

		}

	}
	
	public class PdfViewable extends PdfMediaItem {

		protected PdfViewable(JSONObject jsonObject, int index, int documentIndex) throws JSONException {
			super(jsonObject, index, documentIndex);
		}
		
		/**
		 * Returns false when now lies outside the optional urlValidFrom/urlValidTo window; empty
		 * or unparseable bounds are ignored, and an exact boundary instant still passes because
		 * before and after are strict.
		 */
		public boolean openUrl (final Context activity) {
	    	Date d = new Date();
	    	App app = App.getInstance();
	    	
	    	// Ignoriere Links die noch nicht angezeigt werden sollen oder nicht mehr angezeigt werden sollen anhand des Datums
	    	if (this.json != null) {
	    		String s_validFrom = this.json.optString("urlValidFrom", null);
	    		String s_validTo = this.json.optString("urlValidTo", null);
	    		
	    		Date validFrom = null, validTo = null;
	    		
				if (s_validFrom != null && s_validFrom.length() > 0) {
					try {
						validFrom = ClientConfig.instance.dateTimeFormat.parse(s_validFrom);
					} catch (Throwable e) {}
				}
				
				if (s_validTo != null && s_validTo.length() > 0) {
					try {
						validTo = ClientConfig.instance.dateTimeFormat.parse(s_validTo);
					} catch (Throwable e) {}			
				}
	    		
	    		if (validFrom != null && d.before(validFrom))
		    		return false;
	    		
	    		if (validTo != null && d.after(validTo))
		    		return false;
	    	}
			
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.parse(mediaSource);
                intent.setData(uri);
            	activity.startActivity(intent);
            	return true;
			} catch (Throwable th) {
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	                Uri uri = Uri.parse("http://" + mediaSource);
	                intent.setData(uri);
	            	activity.startActivity(intent);            			
	            	return true;
				} catch (Throwable th2) {}
			}
			return false;
		}
	}
	
	/**
	 * Orders items by width×height, smaller first: 20×20 (400) sorts before 100×50 (5000).
	 */
	public static Comparator<PdfMediaItem> areaComparator = new Comparator<PdfMediaItem>() {
		public int compare(PdfMedia.PdfMediaItem i1, PdfMedia.PdfMediaItem i2) {
			int area1 = i1.width * i1.height;
			int area2 = i2.width * i2.height;
			return area1 - area2;
		};
	};
}
