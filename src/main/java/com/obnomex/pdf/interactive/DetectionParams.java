/*
 * Holds detection settings as JSON keys, and createDefault fills one fixed set of default values.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONObject;

public class DetectionParams extends JSONObject {
    /**
     * Protected, so outside callers get instances only from createDefault.
     */
    protected DetectionParams() {
        super();
    }

    public static DetectionParams createDefault() {
        try {
            DetectionParams instance = new DetectionParams();

            // Float literals widened to double carry float precision, not the exact decimal
            // written.
            instance.put("minBoxWidth", (double) 0.01f);
            instance.put("scanRadius", (double) 0.05f); // 5%

            instance.put("startCellMinBgMainColorCoverage", (double) 0.15f);
            instance.put("startCellMinBgColorTotalCoverage", (double) 0.7f);
            instance.put("startCellMinStepBgCoverage", (double) 0.9f);
            instance.put("startCellMinTotalBgCoverage", (double) 0.98f);
            // Integer-valued settings are stored as JSON ints rather than fractions.
            instance.put("startCellMainBgColorTolerance", 50);

            instance.put("nextCellMinBgMainColorCoverage", (double) 0.15f);
            instance.put("nextCellMinBgColorTotalCoverage", (double) 0.7f);
            instance.put("nextCellMinStepBgCoverage", (double) 0.8f);
            instance.put("nextCellMinTotalBgCoverage", (double) 0.9f);
            instance.put("nextCellMainBgColorTolerance", 50);

            instance.put("numScanPointsHorizontal", 30);
            instance.put("numScanPointsVertical", 40);
            instance.put("divide", 10);

            return instance;
        } catch (Throwable e) {
        }

        // Reached only if a put throws, so callers must handle a null result.
        return null;
    }
}
