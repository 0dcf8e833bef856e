/*
 * Decides whether the running app version must be updated by comparing it with a minimum version
 * from the platform settings JSON. isUpdateRequired parses the settings' Android object.
 * isBelowVersionFor picks the minimum whose key is the longest character prefix of the device's OS
 * release, then falls back to a "default" key. When settings, the Android object, its minVersion
 * object or any match is missing, it finally falls back to MainJSON's stored minimum.
 * buildDebugReport runs the same prefix lookup over fixed OS strings against both the live
 * settings and a built-in table, producing readable lines.
 */
package com.obnomex.p4p.model;

import android.os.Build;
import android.text.TextUtils;

import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {
    private MainJSON config;

    /**
     * The result is true only when VersionComparator.compare returns -1 for the chosen minimum
     * against the app version. The stored minimum is used when the Android object or its
     * minVersion object is absent or no key matches.
     */
    private boolean isBelowVersionFor(JSONObject jsonAndroidSettings, String version) {
        if (jsonAndroidSettings == null)
            return isBelowStoredVersion(version);
        JSONObject jsonVersions = jsonAndroidSettings.optJSONObject("minVersion");
        if (jsonVersions == null)
            return isBelowStoredVersion(version);
        Map<String, String> minAppVersions = new HashMap<String, String>();
        Iterator<String> setting = jsonVersions.keys();
        String osVersion;
        while (setting.hasNext()) {
            osVersion = setting.next();
            String minVersion = jsonVersions.optString(osVersion);
            // Values that are empty or contain a letter are dropped, so "4.1a" is ignored; keys
            // are not checked, so "default" still works.
            boolean valid = minVersion != null && minVersion.length() != 0 && !Pattern.matches(".*[a-zA-Z].*", minVersion);
            if (valid)
                minAppVersions.put(osVersion, minVersion);
        }
        // longest prefix of the OS release that has a setting wins
        String currentVersionSplit = Build.VERSION.RELEASE;
        String f = "";
        int i = 0;
        String minVersion = null;
        // Tries ever shorter prefixes of the release string: "4.1.2" tries "4.1.2", "4.1.", "4.1",
        // "4." and "4", and stops at the first key present. Matching is by characters, so a key
        // "4.1" also matches release "4.10".
        while (true) {
            if (i < currentVersionSplit.length()) {
                f = currentVersionSplit.substring(0, (currentVersionSplit.length() - i));
                if (minAppVersions.containsKey(f)) {
                    minVersion = minAppVersions.get(f);
                    break;
                }
            } else {
                // return default if exists
                if (minAppVersions.containsKey("default"))
                    minVersion = minAppVersions.get("default");
                break;
            }
            i++;
        }
        if (minVersion == null || minVersion.length() == 0)
            return isBelowStoredVersion(version);
        else
            return VersionComparator.compare(minVersion, version) == -1;
    }

    public ForcedUpdateCheck(MainJSON config) {
        this.config = config;
    }

    /**
     * Builds readable lines showing, for each test OS string, the minimum the prefix lookup would
     * choose. It does this first with the live settings, whose values are not filtered as in
     * isBelowVersionFor, and then with the built-in table. For example, "4.1.11" resolves to
     * "4.1.1" in the table because that prefix is reached before "4.1".
     */
    public static ArrayList<String> buildDebugReport(MainJSON config) {
        String[] testParameters = {"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};
        ArrayList<String> report = new ArrayList<String>();
        report.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        report.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        report.add(TextUtils.join(", ", testParameters) + "\n");


        // A missing Android or minVersion entry makes optString return an empty string, which
        // fails to parse, so the platform section is skipped and a stack trace is printed.
        try {
            JSONObject all = new JSONObject(config.getSettingsJson());
            JSONObject jsonAndroidSettings = new JSONObject(all.optString("Android"));
            JSONObject jsonVersions = new JSONObject(jsonAndroidSettings.optString("minVersion"));
            Map<String, String> minAppVersions = new HashMap<String, String>();
            Iterator<String> setting = jsonVersions.keys();
            String key = null;
            if (setting.hasNext()) {
                report.add("This results come from current settings on platform: ");
                report.add("Platform settings: ");
            }
            while (setting.hasNext()) {
                key = setting.next();
                String minVersion = jsonVersions.optString(key);
                minAppVersions.put(key, minVersion);
                report.add("OS: " + key + " minVersion:  " + minVersion);
            }

            for (int i = 0; i < testParameters.length; i++)
                report.add(testParameters[i] + " --> " + findVersionSetting(testParameters[i], (HashMap<String, String>) minAppVersions));
            report.add("");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // version test cases
        HashMap<String, String> minAppVersionsTestValues = new HashMap<String, String>();
        minAppVersionsTestValues.put("2.8", "2.8.0");
        minAppVersionsTestValues.put("3.0.2", "3.0.2");
        minAppVersionsTestValues.put("4", "4.0.0");
        minAppVersionsTestValues.put("4.1", "4.1.0");
        minAppVersionsTestValues.put("4.1.1", "4.1.1");
        minAppVersionsTestValues.put("4.1.10", "4.1.10");
        minAppVersionsTestValues.put("4.1.15", "4.1.15");
        minAppVersionsTestValues.put("4.1/2.3", "4.1.3");
        minAppVersionsTestValues.put("4.2.11", "4.2.11");
        minAppVersionsTestValues.put("4.3", "4.3.0");
        minAppVersionsTestValues.put("4.3.1.1", "4.3.1");
        minAppVersionsTestValues.put("5.", "5.0.0");
        minAppVersionsTestValues.put("10", "10.0.0");
        minAppVersionsTestValues.put("42.1.1", "42.0.0");

        // print results for test cases
        report.add("This results come from test cases set in ForceUpdateCheck class: ");
        report.add("Test settings: ");
        Set<String> keySet = minAppVersionsTestValues.keySet();
        for (String v : keySet) {
            report.add("OS: " + v + " minVersion:  " + minAppVersionsTestValues.get(v));
        }
        report.add("");

        for (int i = 0; i < testParameters.length; i++)
            report.add(testParameters[i] + " --> " + findVersionSetting(testParameters[i], minAppVersionsTestValues));

        return report;
    }

    /**
     * Same longest-prefix lookup as isBelowVersionFor; "test" matches no key and returns null
     * unless a default key exists.
     */
    private static String findVersionSetting(String version, HashMap<String, String> minAppVersions) {
        String f = "";
        int i = 0;
        String minVersion = null;
        while (true) {
            if (i < version.length()) {
                f = version.substring(0, (version.length() - i));
                if (minAppVersions.containsKey(f)) {
                    minVersion = minAppVersions.get(f);
                    break;
                }
            } else {
                // return default if exists
                if (minAppVersions.containsKey("default"))
                    minVersion = minAppVersions.get("default");
                break;
            }
            i++;
        }
        return minVersion;
    }

    /**
     * Fallback that compares against MainJSON's stored minimum Android app version.
     */
    private boolean isBelowStoredVersion(String version) {
        return VersionComparator.compare(config.getMinAndroidAppVersion(), version) == -1;
    }

    /**
     * Settings that are null or not valid JSON fall back to the stored minimum; an absent Android
     * object is passed on as null and handled by isBelowVersionFor.
     */
    public boolean isUpdateRequired(String version) {
        if (config.getSettingsJson() == null)
            return isBelowStoredVersion(version);
        JSONObject jsonAll = null;
        JSONObject jsonAndroidSettings = null;
        try {
            jsonAll = new JSONObject(config.getSettingsJson());
            jsonAndroidSettings = jsonAll.optJSONObject("Android");
        } catch (JSONException e) {
            return isBelowStoredVersion(version);
        }
        return isBelowVersionFor(jsonAndroidSettings, version);
    }

}
