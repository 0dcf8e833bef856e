/*
 * Creates interactive objects either by parsing a JSON array or by running the configured
 * detectors in sequence over a 2-D int image.
 */
package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveObjectFactory {
    protected InteractiveObjectDetector[] detectors;

    public InteractiveObjectFactory(InteractiveObjectDetector... detectors) {
        this.detectors = detectors;
    }

    /**
     * A missing or non-"CROSSWORD" type builds a Box. If any element fails, the stack trace is
     * printed and an empty list is returned, dropping objects already parsed.
     */
    public List<InteractiveObject> parseObjects(JSONArray data) {
        try {
            List<InteractiveObject> result = new ArrayList<InteractiveObject>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);

                InteractiveObject.TYPE type = object.optString("type", "").equals("CROSSWORD") ? InteractiveObject.TYPE.CROSSWORD : InteractiveObject.TYPE.BOX;
                InteractiveObject iObj = null;
                switch (type) {
                    case CROSSWORD:
                        iObj = new Crossword(object);
                        break;

                    case BOX:
                    default:
                        iObj = new Box(object);
                        break;
                }

                result.add(iObj);
            }

            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new ArrayList<InteractiveObject>();
    }

    /**
     * Throws IllegalStateException without detectors. Each detector receives the list returned by
     * the one before, starting from an empty list, and the last detector's list is returned.
     */
    public List<InteractiveObject> detect(int[][] grayImage) {
        if ((detectors == null) || (detectors.length == 0)) {
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        }

        List<InteractiveObject> result = new ArrayList<InteractiveObject>();
        for (int i = 0; i < detectors.length; i++) {
            result = detectors[i].detect(grayImage, result);
        }

        return result;
    }
}
