/*
 * Builds both lookup maps in one pass over the JSON keys, so each direction is a single map read;
 * input with no mapping falls back to itself or to its lower-case form.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-way mapping between original SKUs and their lower-case SKUs, read from a JSON object
 * of the form {original_sku: sku}.
 */
public class DictionarySkuMapping {

	protected Map<String,String> originalToLower =  new HashMap<String,String>();
	protected Map<String,String> lowerToOriginal =  new HashMap<String, String>();

	public DictionarySkuMapping(String json ) throws JSONException {
		final JSONObject jo = new JSONObject(json);
		final Iterator<String> it = jo.keys();
		while(it.hasNext()) {
			String orig = it.next();
			String low = jo.getString(orig);
			// Values are lower-cased before they are stored; if two originals map to the same
			// lower-case SKU, the key read later wins in lowerToOriginal.
			low = low.toLowerCase();
			originalToLower.put(orig,low);
			lowerToOriginal.put(low,orig);
		}
	}

	public String toOriginalSku( final String lowerSku ) {
		final String orig = lowerToOriginal.get(lowerSku);
		return orig!=null ? orig : lowerSku;
	}

	public String toLowerSku( final String originalSku ) {
		final String low = originalToLower.get(originalSku);
		return low!=null ? low : originalSku.toLowerCase();
	}

} // DictionarySkuMapping
