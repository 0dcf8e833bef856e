/*
 * Models a bundle read from one JSON object, keeping its id, product id, title, language code,
 * release date and its elements as PdfBundleItem objects. resolveItems links each item to a group
 * and a document from PdfPlaces, drops items it cannot match, and records the first fully matched
 * item's document and group as the bundle's own. getDocument and getGroup run that resolution
 * lazily against the places held in the app state.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfBundle {
	public static Comparator<PdfBundle> TITLE_COMPARATOR = new Comparator<PdfBundle>(){
		@Override
		public int compare(PdfBundle arg0, PdfBundle arg1) {
			// Uses a default-locale Collator, so the order follows that locale's collation rules
			// rather than raw character codes.
			return Collator.getInstance().compare(arg0.title, arg1.title);
		}		
	};

	protected final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");
	
	protected String coverModified;
	protected int bundleId;
	protected String languageCode;
	protected String productId;
	protected String releaseDateFull;
	protected Date releaseDate;
	protected String title;
	protected List<PdfBundleItem> items;

	protected PdfDocument document;
	protected PdfGroup group;

	public PdfBundle(JSONObject json) throws JSONException {
		int i = json.optInt("available", 0);

		int categoryId = json.optInt("categoryId", -1); 

		String category = json.optString("category");

		String slug = json.optString("slug", "");

		String cover = json.optString("cover");

		coverModified = json.optString("coverModified");
		try{dateTimeFormat.parse(coverModified);}catch(Throwable t){} // ignore parse error

		String description = json.optString("description");

		String format = json.optString("format");

		bundleId = json.optInt("id", -1);

		String infoText = json.optString("infoText");

		languageCode = json.optString("languageCode");

		String language = json.optString("language");

		int languageId = json.optInt("languageId", -1);

		productId = json.optString("productId");

		String publisher = json.optString("publisher");

		String redAlertText = json.optString("redAlertText");

		String releaseDate = json.optString("release_date");

		releaseDateFull = json.optString("release_date_full");
		// release_date_full is read as day/month/two-digit year; a missing or differently
		// formatted value gives the epoch.
		try{ this.releaseDate = shortDateFormat.parse(releaseDateFull); }catch(Throwable t){ this.releaseDate = new Date(0); };
		
		title = json.optString("title");

		double latitude = json.optDouble("", -1.0);

		JSONArray elements = json.optJSONArray("elements");
		// items stays null when elements is missing or is not an array.
		if(elements != null){
			items = new ArrayList<PdfBundleItem>();
			for(int j=0; j<elements.length(); j++){
				JSONObject item = elements.getJSONObject(j);
				PdfBundleItem bundleItem = new PdfBundleItem(item);
				items.add(bundleItem);
			}
		}
    }

	/**
	 * Resolves the groups and documents of the items against the given places.
	 * @param places the places to resolve against, or null to get all items unresolved
	 * @return the items that could be resolved
	 */
	public List<PdfBundleItem> resolveItems(final PdfPlaces places) {
		// With null places the stored list is returned as it is, without resolving.
		if(places != null){
			document = null;
			List<PdfBundleItem> availableItems = new ArrayList<PdfBundleItem>();
			for(int j=0; j<this.items.size(); j++){
				final PdfBundleItem bundleItem = items.get(j);
				boolean itemIsValid = true;
				// A negative pdfPlaceId means the item names no place; otherwise the place must
				// exist, and its latest document becomes the item's default document.
				if(bundleItem.pdfPlaceId >= 0){
					bundleItem.group = places.getGroupById(bundleItem.pdfPlaceId);
					if(bundleItem.group == null){
						itemIsValid = false;
					}else{
						bundleItem.document = bundleItem.group.latestDocument;
					
						// latestSingleIssue above 0 also requires that the group has a latest
						// document.
						if(bundleItem.latestSingleIssue > 0){
							if(bundleItem.document == null) itemIsValid = false;

						}
					}
				}
				// An explicit document id replaces the group's latest document and must be found:
				// with place 5 found but document 9 missing, the item is dropped.
				if(itemIsValid && bundleItem.pdfDocumentId >= 0){
					bundleItem.document = places.getDocumentById(bundleItem.pdfDocumentId);
					if(bundleItem.document == null) itemIsValid = false;
				}
				
				if(itemIsValid) {
					// Only an item with both a document and a group can set the bundle's pair, and
					// after the first such item the pair stays unchanged for the rest of the loop.
					if(document == null || group == null){
						if(bundleItem.document != null && bundleItem.group != null){
							document = bundleItem.document;
							group = bundleItem.group;
						}
					}
					availableItems.add(bundleItem);
				}
			}
			return availableItems;
		}
		return this.items;
	}

	public String getProductId() {
		return productId;
	}

	public PdfDocument getDocument() {
		if(document == null){
			// Any exception during lookup or resolution is swallowed and leaves document null.
			try{ resolveItems(App.getInstance().getAppState().getPdfPlaces()); }catch(Throwable t){ }
		}
		return document;
	}

	public PdfGroup getGroup() {
		if(group == null){
			try{ resolveItems(App.getInstance().getAppState().getPdfPlaces()); }catch(Throwable t){ }
		}
		return group;
	}

}
