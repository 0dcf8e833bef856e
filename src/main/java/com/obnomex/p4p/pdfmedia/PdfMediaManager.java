/*
 * Process-wide singleton, set up by initialize with a root directory, that finds the media
 * description for each document and the overlay icon definitions. A document's media lives in
 * rootDir/<documentId>, and icons in an "icons" folder next to rootDir. loadMedia and
 * getMediaForDocument read media.json into a PdfMedia and set its directory; getIcon builds two
 * lookup maps from icons.json, split by resolution, on first use.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfMediaManager {
	/**
	 * Null until initialize runs; getInstance returns it as is.
	 */
	private static PdfMediaManager instance;
	
	private File rootDir;
	private File iconsDir;
	
	private Bitmap resourceBitmap;
	
	private HashMap<String, PdfMediaIcon> standardIcons = null;
	private HashMap<String, PdfMediaIcon> retinaIcons = null;
	
	/**
	 * Reads media.json from the given folder; if readTextFile returns null, an empty object is
	 * used, so every page has no items. Invalid JSON or any thrown error gives null.
	 */
	public static PdfMedia loadMedia(final File mediaDir) {
		try {
			String json = TextUtils.readTextFile(new File(mediaDir, "media.json"));
			if (json == null)
				json = "{}";

			PdfMedia pdfMedia = new PdfMedia();
			try {
				pdfMedia.mediaJson = new JSONObject(json);
				pdfMedia.directory = mediaDir;
				return pdfMedia;
			} catch (JSONException e) {
				return null;
			}
		}
		catch (Throwable th) {
			return null;
		}
	}

	/**
	 * Returns null when the document has no media or when reading or parsing media.json fails.
	 */
	public PdfMedia getMediaForDocument(PdfDocument document) {
		try {
			if (!document.isMediaAvailable())
				return null;

			// Document id 42 reads rootDir/42/media.json.
			final File dir = new File(this.rootDir, Integer.toString(document.getDocumentId()));
			final String json = TextUtils.readTextFile(new File(dir, "media.json"));			
			
			PdfMedia pdfMedia = new PdfMedia();
			try {
				pdfMedia.mediaJson = new JSONObject(json);
			} catch (JSONException e) {
				return null;
			}
			pdfMedia.directory = dir;
			
			return pdfMedia;
		} catch (Throwable th) {
		}
		
		return null;
	}
	
	public PdfMediaIcon getIcon(final String mediaType, final boolean useRetina) { 
		try {
			// icons.json is read on first use, and again after a failed load. Entries with the same
			// media type and resolution overwrite earlier ones, so the last one wins. A failed load
			// returns null.
			if (this.standardIcons == null || this.retinaIcons == null) {				
				HashMap<String, PdfMediaIcon> standard = new HashMap<String, PdfMediaIcon>();
				HashMap<String, PdfMediaIcon> retina = new HashMap<String, PdfMediaIcon>();

				String json = TextUtils.readTextFile(new File(iconsDir, "icons.json"));
				JSONArray jsonArray = new JSONArray(json);
				
				for (int xi=0; xi<jsonArray.length(); ++xi) {
					// Icon file names resolve against iconsDir.
					PdfMediaIcon icon = new PdfMediaIcon(jsonArray.getJSONObject(xi), iconsDir);
					if (icon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA)
						retina.put(icon.getMediaType(), icon);
					else
						standard.put(icon.getMediaType(), icon);
				}
				this.standardIcons = standard;
				this.retinaIcons = retina;
			}

			// Lookup by exact media type string; an unknown type gives null.
			if (useRetina)
				return this.retinaIcons.get(mediaType);
			else
				return this.standardIcons.get(mediaType);
		} catch (Throwable th) {
			return null;
		}
	}
	
	public static PdfMediaManager getInstance() {
		return instance;
	}
	
	/**
	 * Replaces any earlier instance, dropping its icon maps. A root of .../media puts icons in
	 * .../icons.
	 */
	public static void initialize(File rootDir) {		
		instance = new PdfMediaManager();
		instance.rootDir = rootDir;
		instance.iconsDir = new File(rootDir.getParentFile(), "icons");
	}
	
	public Bitmap loadBitmap (int resId) {
		if (resourceBitmap == null)
			resourceBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
		
		return resourceBitmap;
	}

	public File getIconsDir() {
		return iconsDir;
	}
}
