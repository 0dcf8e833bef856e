package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * Wrapper around the settings JSON, resolved for the Android platform.
 */
public class P4PAppSettings {
	private JSONObject jsonObject;
	private String platform;
	
	public static P4PAppSettings fromJson(String data){
		try{
		P4PAppSettings ret = new P4PAppSettings();
		ret.platform = "Android";
		ret.jsonObject = new JSONObject(data);
		return ret;
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Falls back to "forAll" when there is no platform block, and to "default" when the group is
	 * missing. A missing setting yields deflt.
	 */
	public String getSetting(String group, String setting, String deflt){
		JSONObject mobileSettingsObj = jsonObject.optJSONObject(platform);
		if(mobileSettingsObj == null){
			mobileSettingsObj = jsonObject.optJSONObject("forAll");
			if(mobileSettingsObj == null) return deflt;
		}

		JSONObject obj = mobileSettingsObj.optJSONObject(group);
		if(obj == null){
			obj = mobileSettingsObj.optJSONObject("default");
			if(obj == null) return deflt;
		}
		
		return obj.optString(setting, deflt);
	}
}
