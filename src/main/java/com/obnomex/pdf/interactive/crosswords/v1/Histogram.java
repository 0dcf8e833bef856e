/*
 * Builds a colour histogram over a rectangle of a grid of colour indexes and marks which of the
 * 256 indexes count as "selected". The constructor does all the work: it counts colours, sorts
 * them by frequency, chooses the dominant ones by ratio, and then widens the choice to every index
 * within the tolerance. After that, regionFraction reads only the selected table, and isNearChosen
 * reads chosenColors and chosenCount, so both rely on the constructor having finished.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.Arrays;
import java.util.Comparator;

/*package*/ class Histogram {

    int colorCount = 0;
    /**
     * Up to 256 rows of {colour, pixel count}; only the first colorCount rows are in use, and
     * unused rows keep a count of zero.
     */
    int[][] colorCounts;
    float[] colorRatios;
    /**
     * Indexed directly by colour, so every pixel value must lie in 0..255.
     */
    boolean[] selected;
    int chosenColors[];
    float chosenRatioSum;
    int chosenCount;

    double threshold;
    int tolerance;


    /**
     * The rectangle is shifted, not shrunk, to fit: negative left or top becomes 0, and any
     * overhang past the right or bottom edge moves the origin back by that amount.
     */
    public Histogram(final int[][] rgb, int left, int top, int width, int height,
                     double threshold, double endThreshold, int tolerance) throws Exception {
        super();
        if (left < 0)
            left = 0;
        if (top < 0)
            top = 0;
        final int excess_width = left + width - rgb[0].length;
        if (excess_width > 0)
            left -= excess_width;
        final int excess_height = top + height - rgb.length;
        if (excess_height > 0)
            top -= excess_height;
        this.threshold = threshold;
        this.tolerance = tolerance;

        colorCounts = new int[256][2];
        for (int dy = top; dy < top + height; ++ dy) {
            for (int dx = left; dx < left + width; ++ dx) {
                final int color = rgb[dy][dx];
                int i;
                // Linear search over the distinct colours seen so far; a miss leaves i equal to
                // colorCount, which is the next free row.
                for (i = 0; i < colorCount; ++ i) {
                    if (colorCounts[i][0] == color) {
                        ++ colorCounts[i][1];
                        break;
                    }
                }
                if (i >= colorCount) {
                    // A 257th distinct colour aborts the constructor, since the table has only 256
                    // rows.
                    if(colorCount >= 256) {
                        throw new Exception("Too many colors for reasonable crossword histogram");
                    }

                    ++ colorCount;
                    colorCounts[i][0] = color;
                    colorCounts[i][1] = 1;
                }
            }
        }

        // most frequent colors first
        Arrays.sort(colorCounts, new Comparator<int[]>() {
            @Override
            public int compare(int[] lhs, int[] rhs) {
                // Descending by count; the zero-count unused rows end up after all used rows.
                return rhs[1] - lhs[1];
            }
        });

        colorRatios = new float[colorCount];
        selected = new boolean[256];
        chosenColors = new int[256];
        final float pixelCount = width * height;
        for (int i = 0; i < colorCount; ++ i) {
            colorRatios[i] = colorCounts[i][1] / pixelCount;

            // The first row is the most frequent colour, so it is always chosen even below the
            // threshold. Example: in a 10x10 area, 30 pixels give a ratio of 0.3, which is chosen
            // at threshold 0.25.
            if (colorRatios[i] >= this.threshold || chosenCount == 0) {
                chosenRatioSum += colorRatios[i];

                final int color = colorCounts[i][0];
                selected[color] = true;
                chosenColors[chosenCount] = color;
                ++ chosenCount;
            }
        }
        // Marks every seen colour within the tolerance of a chosen colour, so this needs the
        // complete chosenColors list from the loop above.
        for (int i = 0; i < colorCount; ++ i) {
            final int color = colorCounts[i][0];
            if (isNearChosen(color)) {
                chosenRatioSum += colorRatios[i];

                selected[color] = true;
            }
        }
        // Extends selection to all 256 indexes, including colours absent from the area.
        for (int color = 0; color < 256; ++ color) {
            if (isNearChosen(color)) {
                selected[color] = true;
            }
        }

        // Runs last, so indexes 0 to 99 are unselected whatever the earlier loops decided.
        for (int color = 0; color < 100; ++ color) {
            selected[color] = false;
        }
    }


    /**
     * Returns the share of pixels whose colour is selected, or NaN when the region does not fit
     * strictly inside the image. Example: a 4x4 region with 6 selected pixels gives 0.375.
     */
    public final float regionFraction(final int[][] rgb, int left, int top, int width, int height) {
        final int pixelCount = width * height;
        int sum = 0;
        final int imageWidth = rgb[0].length;
        final int imageHeight = rgb.length;
        if (left < 0 || top < 0 || left >= imageWidth || top >= imageHeight
                || left + width >= imageWidth || top + height >= imageHeight) {
            return Float.NaN;
        }
        final int right = left + width;
        final int bottom = top + height;
        for (int dy = top; dy < bottom; ++ dy) {
            for (int dx = left; dx < right; ++ dx) {
                if (selected[rgb[dy][dx]])
                    ++ sum;
            }
        }

        return sum / (float) pixelCount;
    }


    /**
     * Uses a strict comparison: with tolerance 5 and a chosen colour 200, colours 196 to 204
     * match. A tolerance of 0 or less matches nothing.
     */
    public final boolean isNearChosen(int color) {
        for (int i = 0; i < chosenCount; ++ i) {
            if (Math.abs(chosenColors[i] - color) < tolerance) {
                return true;
            }
        }
        return false;
    }

}
