/*
 * Base for one detection pass. It takes a 2-D int image and the objects found so far, returns the
 * updated list, and shares its detection parameters.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class InteractiveObjectDetector {
    public final DetectionParams detectionParams;

    protected InteractiveObjectDetector(DetectionParams params) {
        this.detectionParams = params;
    }

    public abstract List<InteractiveObject> detect(int[][] img, List<InteractiveObject> onThis);
}
