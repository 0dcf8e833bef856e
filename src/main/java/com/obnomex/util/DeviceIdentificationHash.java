/*
 * Joins the Android ID, the settings' hashed Android ID and the build's manufacturer, model and
 * device with hyphens into one identifier, fixed at construction.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;

public class DeviceIdentificationHash {

	protected String identifier;

	public DeviceIdentificationHash(Context context) {
		// The string concatenation turns a null Android ID into the text "null".
		String androidId = ""
				+ android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		identifier = androidId + "-" + com.obnomex.p4p.Settings.getInstance().getHashedAndroidId() + "-"
				+ Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.DEVICE;
	}

	/**
	 * Returns the device identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

}
