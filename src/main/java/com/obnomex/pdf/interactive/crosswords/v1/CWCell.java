/*
 * Grows a rectangular box outward from a seed pixel, adding one row or column at a time in
 * clockwise order while each new strip scores at least the step ratio against the histogram. It
 * then rescores the whole box and checks a small region near its centre. validate accepts the box
 * only if its size is within bounds, its score is non-negative and its centre stays close to the
 * seed. CWScan builds these cells and reads and sets their fields directly.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

public class CWCell {

	protected int index;
	protected int maxWidth, maxHeight;
	protected int seedX, seedY;
	protected int left, top;
	protected int width, height;
	protected boolean valid;
	protected float score = 0;
	protected int gridX, gridY;

	/**
	 * Integer halving rounds down, e.g. left=10 and width=7 give 10+3=13.
	 */
	public int getCenterX() { return left + (width >> 1); }
	public int getCenterY() { return top + (height >> 1); }

	/**
	 * Stores its result in valid as well as returning it. The seed test rejects an offset over 15%
	 * of the dimension, e.g. width 20 with the seed 4 px from the centre gives 0.2 > 0.15, so the
	 * cell is invalid.
	 */
	public boolean validate(int minBoxWidth) {
		// set as valid when cellwidth, heigth >= minBoxWidth
		this.valid = (this.width >= minBoxWidth && this.height >= minBoxWidth &&
							   this.score >= 0 &&
							   this.width <= this.maxWidth && this.height <= this.maxHeight);
		if (!this.valid) {
			return false;
		}
		// the grown box must stay centered around the seed point
		if (((float)Math.abs(this.seedX - this.getCenterX()) / (float)this.width) > 0.15f ||
				((float)Math.abs(this.seedY - this.getCenterY()) / (float)this.height) > 0.15f) {
			this.valid = false;
			return false;
		}

		return this.valid;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" CWCell [CenterX=");
		builder.append(this.getCenterX());
		builder.append(", CenterY=");
		builder.append(this.getCenterY());
		builder.append(", getCellWidth()=");
		builder.append(this.width);
		builder.append(", getCellHeight()=");
		builder.append(this.height);
		builder.append("]");
		return builder.toString();
	}

	CWCell(int index, int[][] img, Histogram histo, int x, int y, int maxBoxWidth, int maxBoxHeight, double minStepRatio) {
		this.index = index;
		if (index == 43) {
			this.seedX = -1;
		}
		this.seedX = x; this.seedY = y;
		this.maxWidth = maxBoxWidth; this.maxHeight = maxBoxHeight;
		// The box starts as 3x3 with the seed in the middle.
		this.left = x - 1; top = y - 1;
		this.width = 3; this.height = 3;
		this.score = histo.regionFraction(img, left, top, width, height);
		// If the seed box scores below 1.0, growth is skipped and the box stays 3x3 with that
		// score.
		if (this.score < 1.0f) {
			return;
		}
		// The step budget is 2*(maxWidth+maxHeight), and every four steps try each side once.
		int steps = this.maxWidth + this.maxHeight;
		steps *= 2;
		int miss = 0;
		for (int i=0; i<steps; i++) {
			int grow = i % 4;
			float added; // grow= 0:right, 1:down, 2:left, 3:up (clockwise)
			switch (grow) {
				case 0:
					added = histo.regionFraction(img, left+width, top, 1, height);
					if (added!=Float.NaN && added>=minStepRatio) { width++; miss = 0; }
					else miss++;
					break;
				case 1:
					added = histo.regionFraction(img, left, top+height, width, 1);
					if (added!=Float.NaN && added>=minStepRatio) { height++; miss = 0; }
					else miss++;
					break;
				case 2:
					added = histo.regionFraction(img, left-1, top, 1, height);
					if (added!=Float.NaN && added>=minStepRatio) { width++; left--; miss = 0; }
					else miss++;
					break;
				case 3:
					added = histo.regionFraction(img, left, top-1, width, 1);
					if (added!=Float.NaN && added>=minStepRatio) { height++; top--; miss = 0; }
					else miss++;
					break;
			}
			// Eight misses in a row means every side failed twice running, so no further growth is
			// expected.
			if (miss >= 8) break;
			// The box can end one pixel past its maximum, which validate then rejects.
			if (this.width > this.maxWidth || this.height > this.maxHeight) break;
		}

		this.score = histo.regionFraction(img, this.left, this.top, this.width, this.height);

		// check the coverage of a small region near the center
		int w8 = this.width / 4, h8 = this.height / 4;
		if (score >= 0) {
			double ww = histo.regionFraction(img, getCenterX()-w8,
					getCenterY()-h8, (w8>>1), (h8>>1));
			if (ww < 0.99f) {
				this.score = 0;
			}
		}

	}

}
