/*
 * Abstract base for crossword detectors; it only passes detection parameters to
 * InteractiveObjectDetector.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;

public abstract class CrosswordDetector extends InteractiveObjectDetector {

    public CrosswordDetector(DetectionParams params) {
        super(params);
    }
}
