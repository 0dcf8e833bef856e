/*
 * Builds a bundle catalogue from a JSON array. fromJson parses each element into a PdfBundle,
 * appends it to the ordered list and also files it under its languageCode in a map of lists.
 * findBundle searches that list by id, and the raw JSON text is kept alongside the parsed entries.
 */
package com.obnomex.p4p.model;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfBundles implements P4PCache.P4PCacheable {

    protected Map<String, List<PdfBundle>> bundlesByPlace;

    protected List<PdfBundle> items;
    protected String json;

    /**
     * Scans the list in order and returns the first bundle with this id, or null when none
     * matches, as with an empty list.
     */
    public PdfBundle findBundle(int bundleId) {
        for (int i = 0; i < this.items.size(); i++) {
            PdfBundle s = this.items.get(i);
            if (s.bundleId == bundleId) {
                return s;
            }
        }
        return null;
    }

    public static PdfBundles fromJson(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            PdfBundles places = new PdfBundles(json);
            for (int i = 0; i < arr.length(); i++) {
                // A failing element is skipped without touching the others, so the result may hold
                // fewer bundles than the array. Only a failure outside this loop, such as text
                // that is not a JSON array, returns null.
                try {
                    JSONObject o = arr.getJSONObject(i);
                    PdfBundle b = new PdfBundle(o);
                    places.items.add(b);

                    List<PdfBundle> group = places.bundlesByPlace.get(b.languageCode);
                    if (group == null) {
                        group = new ArrayList<PdfBundle>();
                        places.bundlesByPlace.put(b.languageCode, group);
                    }
                    group.add(b);

                } catch (Throwable ignore) {
                    // entries that fail to parse are skipped
                }
            }
            return places;
        } catch (Throwable ignore) {
            return null;
        }
    }

    protected PdfBundles(String json) {
        this.items = new ArrayList<PdfBundle>(1);
        this.bundlesByPlace = new HashMap<String, List<PdfBundle>>();
        this.json = json;
    }

    @Override
    public void write(DataOutput out) {
    }
}
