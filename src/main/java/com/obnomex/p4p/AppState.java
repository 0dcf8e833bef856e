/*
 * Holds one result of app initialisation: the main JSON, PDF places and bundles, and the current
 * documents. It also keeps a status code and records of how and when the state was made. The
 * constructor stamps the creation time and the default locale and, when settings exist, the
 * language code and account uid. getAgeMillis and invalidate let callers decide whether a held
 * state may be reused.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.Locale;
import java.util.Vector;

public class AppState
{

	private PdfPlaces pdfPlaces;
	private MainJSON mainJson;
	private PdfBundles bundles;

	private Vector<PdfDocument> documents;
	private PdfDocument document;

	private long timestamp;
	private String localeCode;
	/**
	 * isPending checks this for 0 and isOffline checks it for 2; the init tasks also set other
	 * values.
	 */
	private int statusCode = 0;
	private String initCountryCode;
	/**
	 * Starts as true; only invalidate clears it, and nothing sets it back.
	 */
	private boolean valid = true;
	/**
	 * True only for states made through the two-argument constructor, which the init task uses for
	 * data restored from the cache.
	 */
	private boolean restored = false;
	private String accountUid;
	
	/**
	 * Package-private, so the app id tasks can read and set it directly.
	 */
	Platform.AppIdGetResult appIdResult;

	public AppState(int statusCode)
	{
		this.statusCode = statusCode;
		this.timestamp = System.currentTimeMillis();
		this.localeCode = Locale.getDefault().toString();
		// When settings do not exist yet, the country code and account uid stay null.
		if (Settings.getInstance() != null)
		{
			this.initCountryCode = Settings.getInstance().getLanguageCode();
			this.accountUid = Settings.getInstance().getAccountUid();
		}
	}

	/**
	 * The account the settings were opened for when this state was made.
	 */
	public String getAccountUid()
	{
		return accountUid;
	}

	/**
	 * Status 0: no outcome yet.
	 */
	public boolean isPending()
	{
		return statusCode == 0;
	}

	/**
	 * Status 2: the offline fallback built from cached data.
	 */
	public boolean isOffline()
	{
		return statusCode == 2;
	}

	public boolean isNotRestored()
	{
		return !restored;
	}
	
	public AppState(int statusCode, boolean restored)
	{
		// Chains to the one-argument constructor, so the timestamp, locale and codes are set the
		// same way.
		this(statusCode);
		this.restored = restored;
	}
	
	
	public PdfBundles getBundles()
	{
		return bundles;
	}

	public String getInitCountryCode()
	{
		return initCountryCode;
	}

	public String getLocaleCode()
	{
		return localeCode;
	}

	public MainJSON getMainJson()
	{
		return mainJson;
	}

	public PdfPlaces getPdfPlaces()
	{
		return pdfPlaces;
	}

	public Vector<PdfDocument> getDocuments()
	{
		return documents;
	}

	public PdfDocument getDocument()
	{
		return document;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void invalidate()
	{
		this.valid = false;
	}
	
	public boolean isRestored()
	{
		return restored;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setMainJson(MainJSON mainJson)
	{
		this.mainJson = mainJson;
	}

	public void setBundles(PdfBundles bundles)
	{
		this.bundles = bundles;
	}
	
	public void setPdfPlaces(PdfPlaces pdfPlaces)
	{
		this.pdfPlaces = pdfPlaces;
	}

	public void setDocuments(Vector<PdfDocument> documents)
	{
		this.documents = documents;
	}

	public void setDocument(PdfDocument document)
	{
		this.document = document;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public long getAgeMillis()
	{
		// Milliseconds since construction, for example 5000 for a state made five seconds ago;
		// changing the status does not reset it.
		return System.currentTimeMillis() - timestamp;
	}

	@Override
	public String toString() {
		// Leaves out the JSON, places, documents and account uid.
		return "AppState{" +
				"mTimestamp=" + timestamp +
				", mLocaleCode='" + localeCode + '\'' +
				", mStatusCode=" + statusCode +
				", mInitCountryCode='" + initCountryCode + '\'' +
				", mValid=" + valid +
				", mIsRestoredState=" + restored +
				'}';
	}
}
