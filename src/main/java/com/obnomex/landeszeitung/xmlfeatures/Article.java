package com.obnomex.landeszeitung.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ein Presse- oder Themenmonitor-Artikel, bestimmt durch Artikel-ID, Dokument-ID und Seite.
 * <p>
 * Der Inhalt ist das JSON des Artikels in der Form eines Medien-Eintrags vom Typ "article_json"
 * (articleId, documentId, page, hauptzeile, unterzeile, teaser, ... und das innere Objekt
 * "content" mit body, title, category, resort). Er stammt aus den Medien der Ausgabe, vom
 * Articles-Dienst oder bei Themenmonitor-Treffern aus dem Treffer selbst; null, solange er nicht
 * geladen ist. Die Getter lesen einen Schlüssel zuerst aus "content", dann aus dem Eintrag selbst.
 * Themenmonitor-Treffer tragen zudem "docId" (die ID des Treffers beim TopicMonitor-Dienst),
 * "date" und "productId" (fehlt bei freien Artikeln).
 */
public class Article implements Parcelable, Comparable<Article> {

	/** Version of the stream format written by writeTo. */
	private static final int STREAM_VERSION = 1;
	/** Version of the bookmark file body written by write; MerkzettelManager checks it. */
	private static final int BOOKMARK_VERSION = 2;

	/**
	 * Tried in this order. parse() ignores trailing text, so with "yyyy-MM-dd" first, "2021-03-12
	 * 10:00:00" would lose its time.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	private String articleId;
	private int documentId;
	/** 1-based page number; -1 when unknown. */
	private int page = -1;
	private JSONObject content;
	/** Directory of the issue media (media.json), null when unknown. */
	private String baseDir;
	/**
	 * -1 means no theme.
	 */
	private int themeId = -1;
	private Theme theme;

	public Article(String articleId, int documentId) {
		this.articleId = articleId;
		this.documentId = documentId;
	}

	public Article(String articleId, int documentId, int page) {
		this(articleId, documentId);
		this.page = page;
	}

	/**
	 * A Themenmonitor hit; the hit is the article's content.
	 */
	public Article(JSONObject json, Theme theme) {
		// A missing articleId reads as "-1", and a missing documentId or page as -1.
		this(json.optString("articleId", "-1"), json.optInt("documentId", -1), json.optInt("page", -1));
		this.content = json;
		this.theme = theme;
		if (theme != null) {
			themeId = theme.getId();
		}
	}

	/**
	 * Reads an article written by writeTo.
	 */
	public Article(DataInputStream input) throws IOException {
		// The version must come first. Any other value than STREAM_VERSION throws before anything
		// else is read.
		int version = input.readInt();
		if (version != STREAM_VERSION) {
			throw new IOException("unknown article version " + version);
		}
		articleId = input.readUTF();
		documentId = input.readInt();
		page = input.readInt();
		themeId = input.readInt();
		// A boolean flag precedes the optional base dir.
		baseDir = input.readBoolean() ? input.readUTF() : null;
		int length = input.readInt();
		// -1 marks missing content. The byte count read here is what writeTo wrote.
		if (length >= 0) {
			byte[] bytes = new byte[length];
			input.readFully(bytes);
			try {
				content = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Reads in the order writeToParcel writes. Only the theme id travels; getTheme looks the theme
	 * up again.
	 */
	protected Article(Parcel in) {
		articleId = in.readString();
		documentId = in.readInt();
		page = in.readInt();
		themeId = in.readInt();
		baseDir = in.readString();
		String json = in.readString();
		if (json != null) {
			try {
				content = new JSONObject(json);
			} catch (JSONException e) {
				// Unlike the stream constructor, unparseable JSON here gives an article without
				// content instead of an error.
				content = null;
			}
		}
	}

	public static final Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}

		@Override
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(articleId);
		dest.writeInt(documentId);
		dest.writeInt(page);
		dest.writeInt(themeId);
		dest.writeString(baseDir);
		// Null when there is no content; the reader then leaves content null.
		dest.writeString(content != null ? content.toString() : null);
	}

	/**
	 * Stream format: int version, UTF article id, int document id, int page, int theme id,
	 * boolean + UTF base dir, int length + UTF-8 bytes of the content JSON (-1 for none). The
	 * content is not written with writeUTF, which stops at 65535 bytes.
	 */
	public void writeTo(DataOutputStream output) throws IOException {
		output.writeInt(STREAM_VERSION);
		output.writeUTF(articleId);
		output.writeInt(documentId);
		output.writeInt(page);
		output.writeInt(themeId);
		output.writeBoolean(baseDir != null);
		if (baseDir != null) {
			output.writeUTF(baseDir);
		}
		if (content != null) {
			// The length is in UTF-8 bytes, not characters, e.g. "ä" counts 2.
			byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
			output.writeInt(bytes.length);
			output.write(bytes);
		} else {
			output.writeInt(-1);
		}
	}

	/**
	 * The body of an article bookmark file: the version 2 and the article id.
	 */
	public void write(DataOutputStream output) throws IOException {
		// Only the version and the article id. Document id, page and content are not part of the
		// bookmark body.
		output.writeInt(BOOKMARK_VERSION);
		output.writeUTF(articleId);
	}

	public String getArticleId() {
		return articleId;
	}

	public int getDocumentId() {
		return documentId;
	}

	/**
	 * Boxed, but never null; -1 when unknown.
	 */
	public Integer getPage() {
		return page;
	}

	/**
	 * The issue of the article from the current places, else from the archive; null when unknown.
	 */
	public PdfDocument getDocument() {
		App app = App.getInstance();
		if (app == null) {
			return null;
		}
		PdfDocument document = null;
		// The current places are asked before the archive.
		if (app.getAppState() != null && app.getAppState().getPdfPlaces() != null) {
			document = app.getAppState().getPdfPlaces().getDocumentById(documentId);
		}
		if (document == null && app.getArchiveModel() != null) {
			document = app.getArchiveModel().getDocumentById(documentId);
		}
		return document;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public boolean hasContent() {
		return content != null;
	}

	/**
	 * Takes the content from the article item with this id on the article's page of the issue
	 * media, and the media directory as base dir. Does nothing without media, page or match.
	 */
	public void setMedia(PdfMedia media) {
		// A page below 1, including the unknown -1, cannot address the media.
		if (media == null || page < 1) {
			return;
		}
		// Media pages are 0-based, e.g. page 3 is index 2.
		List<PdfMedia.PdfMediaItem> items = media.getItems(page - 1);
		if (items == null) {
			return;
		}
		for (PdfMedia.PdfMediaItem item : items) {
			if (item instanceof PdfMedia.PdfArticleJson && articleId.equals(((PdfMedia.PdfArticleJson) item).getId())) {
				try {
					// a copy, so fields merged in later do not change the media's own item
					content = new JSONObject(item.getJson().toString());
				} catch (JSONException e) {
					// If the copy fails, content and base dir stay as they were.
					return;
				}
				// Without a media directory, an earlier base dir is kept.
				if (media.getDirectory() != null) {
					baseDir = media.getDirectory().getAbsolutePath();
				}
				return;
			}
		}
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseDir() {
		return baseDir;
	}

	/** Grouping key: the category, else the resort. */
	public String getCategory() {
		String category = value("category");
		return category != null ? category : value("resort");
	}

	/** Display name of the category: the resort, else the rubrik, else the category. */
	public String getCategoryName() {
		String name = value("resort");
		if (name == null) {
			name = value("rubrik");
		}
		return name != null ? name : value("category");
	}

	public String getTitle() {
		String title = value("title");
		if (title == null) {
			title = value("hauptzeile");
		}
		return title != null ? title : value("kurztitel");
	}

	public String getSubTitle() {
		String subTitle = value("subtitle");
		return subTitle != null ? subTitle : value("unterzeile");
	}

	public String getTeaser() {
		return value("teaser");
	}

	/** The description text: the teaser, else the vorspann. */
	public String getDescription() {
		String description = value("teaser");
		return description != null ? description : value("vorspann");
	}

	/** The article's own date, null when it has none. */
	public Date getDate() {
		String date = value("date");
		if (date == null) {
			return null;
		}
		for (String format : DATE_FORMATS) {
			// Each format is tried in DATE_FORMATS order. If none parses, the result is null, the
			// same as having no date.
			try {
				return new SimpleDateFormat(format, Locale.GERMAN).parse(date);
			} catch (ParseException ignore) {
			}
		}
		return null;
	}

	/** The hit's id on the TopicMonitor service. */
	public String getDocId() {
		return value("docId");
	}

	/** The product that unlocks the article; null for free articles. */
	public String getProductId() {
		return value("productId");
	}

	/**
	 * The theme the article was found for. After parceling or reading back only its id is known,
	 * and the theme is looked up among the current themes.
	 */
	public Theme getTheme() {
		// A found theme is cached. An unknown id stays null and is looked up again on the next
		// call.
		if (theme == null && themeId != -1 && ThemenMonitorManager.getInstance() != null) {
			for (Theme t : ThemenMonitorManager.getInstance().getThemes()) {
				if (t.getId() == themeId) {
					theme = t;
					break;
				}
			}
		}
		return theme;
	}

	private String value(String key) {
		if (content == null) {
			return null;
		}
		String v = null;
		// A key in the inner "content" wins over the same key in the entry itself.
		JSONObject inner = content.optJSONObject("content");
		if (inner != null) {
			v = text(inner, key);
		}
		return v != null ? v : text(content, key);
	}

	private static String text(JSONObject json, String key) {
		// Missing, JSON null and "" all read as null, so a getter's fallback applies, e.g.
		// "title":"" falls to hauptzeile. A non-string value is returned as its text.
		if (!json.has(key) || json.isNull(key)) {
			return null;
		}
		String s = json.optString(key, null);
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * Newest first: by date (articles without one last), then by document id descending, then by
	 * page and article id ascending.
	 */
	@Override
	public int compareTo(Article other) {
		// Dates are parsed again on every comparison.
		Date d1 = getDate(), d2 = other.getDate();
		// Equal dates fall through to the document id.
		if (d1 != null && d2 != null && !d1.equals(d2)) {
			return d2.compareTo(d1);
		}
		// A dated article sorts before an undated one.
		if (d1 != null && d2 == null) {
			return -1;
		}
		if (d1 == null && d2 != null) {
			return 1;
		}
		if (documentId != other.documentId) {
			// Higher document id first.
			return documentId > other.documentId ? -1 : 1;
		}
		if (page != other.page) {
			return page < other.page ? -1 : 1;
		}
		// String.valueOf lets a null id compare as the text "null" instead of throwing.
		return String.valueOf(articleId).compareTo(String.valueOf(other.articleId));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Article)) {
			return false;
		}
		Article other = (Article) o;
		// Equality ignores content, theme and base dir. hashCode uses the same three fields, so
		// the two stay consistent.
		return documentId == other.documentId && page == other.page
				&& (articleId == null ? other.articleId == null : articleId.equals(other.articleId));
	}

	@Override
	public int hashCode() {
		int result = articleId != null ? articleId.hashCode() : 0;
		result = 31 * result + documentId;
		result = 31 * result + page;
		return result;
	}
}
