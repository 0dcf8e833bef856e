/*
 * Wraps a group's properties JSON and answers typed lookups with defaults. The one value computed
 * up front is the list of print subscription ids.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

public class PdfGroupProperties {
	
	private JSONObject json;
	private String[] printAboIds;
	
	/**
	 * "printAboMultipleId" is split on ";", for example "a;b" gives {"a","b"}; otherwise a
	 * non-empty "printAboId" gives one id. An empty value, or a missing "printAboId" that makes
	 * getString throw, gives an empty array.
	 */
	public static PdfGroupProperties fromJson(JSONObject json){
		PdfGroupProperties p = new PdfGroupProperties();
		p.json = json;
		try{
			if (json.has("printAboMultipleId"))
			{
				String ids = json.getString("printAboMultipleId");
				if(ids.length() > 0){
					p.printAboIds = ids.split(";");
				}
				else{
					p.printAboIds = new String[0];
				}
			}
			else
			{
				String id = json.getString("printAboId");
				if(id.length() > 0){
					p.printAboIds = new String[1];
					p.printAboIds[0] = id;
				}
				else{
					p.printAboIds = new String[0];
				}
			}
		}catch(Exception e){
			p.printAboIds = new String[0];
		}
		return p;
	}
	 
	public String toJsonString(){
		return json.toString();
	}
	public boolean getBoolean(String key, boolean def){
		return json.optBoolean(key, def);
	}
	
	public boolean isPageByPageDownload(){
		return json.optBoolean("pageByPageDownload", false);
	}
	
	public boolean isLandscape50Zoom(){
		return json.optBoolean("pdfLandscape50zoom", false);
	}
	
	/**
	 * Unlike the other flags here, this one defaults to true.
	 */
	public boolean isPortrait50Zoom(){
		return json.optBoolean("pdfPortrait50zoom", true);
	}
	
	/**
	 * Issues of this group are downloaded as numbered zip parts.
	 */
	public boolean isSplitDownload(){
		return json.optBoolean("splitDownload", false);
	}

	public boolean isSendPageViaEmail(){
		return json.optBoolean("sendPageViaEmail", false);
	}
	
	public int getPagesReview(){
		return json.optInt("pagesreview", 0);
	}
	
	/**
	 * When the key is absent or its value is empty, the result falls back to the language code
	 * from Settings.
	 */
	public String getPrintAboCountry(){
		String cntry = json.optString("printAboCountry", Settings.getInstance().getLanguageCode());
		return cntry.length() == 0? Settings.getInstance().getLanguageCode() : cntry;
	}
	
	public String[] getPrintAboIds() {
		return printAboIds;
	}
	
	public int getProbeAboDays(){
		return json.optInt("probeaboDays", 0);
	}

	public String getUniqueKey(){return json.optString("uniqueKey", "");}

	/**
	 * Region (country code) the group is published for, e.g. "ch"; null when not given.
	 */
	public String getRegion(){
		return json.optString("region", null);
	}

	/**
	 * Kind of place, e.g. "LAND" for the main regional edition; null when not given.
	 */
	public String getPlaceType(){
		return json.optString("placeType", null);
	}
}
