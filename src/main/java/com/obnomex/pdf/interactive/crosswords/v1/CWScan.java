/*
 * Finds a grid of cells starting from one scan point given as fractions of the image size. It
 * grows a start cell, probes its eight neighbours one cell pitch away, then flood-fills outward
 * and tries to create a cell at each empty neighbouring grid slot of every valid cell. Each probe
 * builds its own Histogram from thresholds read from DetectionParams by key. scanCells leaves a
 * grid trimmed to the rows and columns that hold valid cells in cells, plus validCount, and the
 * detector reads both after calling it.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class CWScan {

	final DetectionParams params;
	final int[][] image;
	final int rows, cols;
	final double scanXf, scanYf;
	final double radiusF;
	final double minBoxWidthF;

	/**
	 * Pixel forms of the scan point, radius and minimum box width, set in the constructor.
	 */
	final int x, y;
	final int r;
	final int minBoxW;

	/**
	 * Gives each created cell its own index.
	 */
	int nextId = 0;

	/**
	 * Stays null when the start cell is invalid.
	 */
	CWCell[][] cells;
	int validCount = 0;

	public void scanCells() throws Exception {
		int minBoxWidth = minBoxW;
		int x1 = x, y1 = y;
		// The search window is a square of side 2r with its top-left at (x-r, y-r), e.g. x=500 and
		// r=40 give x1=460 and bbw=80.
		x1 -= r; y1 -= r;
		int bbw = (r+r);
		int[][] img = image;

		// detect seed points
		double minBgCoverage = this.params.getDouble("startCellMinBgMainColorCoverage");
		double minBgColorCoverage = this.params.getDouble("startCellMinBgColorTotalCoverage");
		int bgColorTolerance = this.params.getInt("startCellMainBgColorTolerance");
		Histogram histo0 = new Histogram(img, x1, y1, bbw, bbw, minBgCoverage, minBgColorCoverage, bgColorTolerance);

		int idx = nextId++;
		double minStepCoverage = this.params.getDouble("startCellMinStepBgCoverage");
		double minTotalCoverage = this.params.getDouble("startCellMinTotalBgCoverage");
		CWCell cell = new CWCell(idx, img, histo0, x, y, bbw, bbw, minStepCoverage);
		// the start cell is checked for its size only
		cell.valid = (cell.width >= minBoxWidth && cell.height >= minBoxWidth &&
				cell.score >= 0 &&
				cell.width <= cell.maxWidth && cell.height <= cell.maxHeight);

		if (cell.valid) {
			validCount = 1;
			int cellWidth = cell.width, cellHeight = cell.height;
			int avgWidth = cell.width, avgHeight = cell.height;
			int nx = cell.getCenterX(), ny = cell.getCenterY();
			// Neighbours must be at least the smaller side minus a quarter and at most the larger
			// side plus an eighth, e.g. a 20x24 start cell gives dw=5, width=15, dh=3, height=27.
			int dw = (int)(0.25*Math.min(cell.width, cell.height)),
					width = Math.min(cell.width, cell.height) - dw;
			int dh = Math.max(cell.width, cell.height) >> 3,
					height = Math.max(cell.width, cell.height) + dh;
			// phase 2: collect indicative neighbours
			int cur[] = new int[] { 0, -1, 0, 1,  1, 1, 0, -1,  -1 };
			int cuy[] = new int[] { 0, -1, -1, -1,  0, 1, 1, 1, 0 };
			CWCell[] ncells = new CWCell[9];
			ncells[0] = cell;
			for (int k=1; k<9; k++) {
				int dx = cur[k] * cellWidth, dy = cuy[k] * cellHeight;
				int x3 = nx+dx, y3 = ny+dy;
				// The histogram window is a square of side width whose top-left sits half a
				// start-cell pitch up and left of the probe point.
				Histogram histo3 = new Histogram(img, x3-(cellWidth>>1), y3-(cellHeight>>1), width, width,
						this.params.getDouble("nextCellMinBgMainColorCoverage"),
						this.params.getDouble("nextCellMinBgColorTotalCoverage"),
						this.params.getInt("nextCellMainBgColorTolerance"));
				idx = nextId++;
				double nextStepCoverage = this.params.getDouble("nextCellMinStepBgCoverage");
				this.params.getDouble("nextCellMinTotalBgCoverage");
				cell = new CWCell(idx, img, histo3, x3, y3, height, height, nextStepCoverage);
				cell.validate(width);
				ncells[k] = cell;
				if (cell.valid) {
					validCount++;
					avgWidth += cell.width;
					avgHeight += cell.height;
				}
			}
			// phase 3: fill grid
			avgWidth /= validCount;
			avgHeight /= validCount;
			// Sizes the grid to twice the image's span in cells, with the start cell in the
			// middle, e.g. 1000 rows at avgHeight 25 give 81 rows and centre row 40.
			int rows1 = (rows * 2 / avgHeight) + 1;
			int cols1 = (cols * 2 / avgWidth) + 1;
			CWCell[][] grid = new CWCell[rows1][cols1];
			CWCell[][] grid2;
			int maxY = rows1 >> 1;
			int maxX = cols1 >> 1;
			int maxYIdx = maxY, minYIdx = maxY,
					maxXIdx = maxX, minXIdx = maxX;

			int centerY = rows1 >> 1;
			int centerX = cols1 >> 1;
			List<CWCell> list = new ArrayList<>();
			// All nine probes are placed, invalid ones too, so their slots are never probed again;
			// only valid neighbours seed the fill, since the start cell's neighbours are already
			// filled.
			for (int i=0; i<9; i++) {
				// add to grid
				int my = (centerY + cuy[i]), mx = (centerX + cur[i]);
				ncells[i].gridX = mx; ncells[i].gridY = my;
				grid[my][mx] = ncells[i];
				if (ncells[i].valid) {
					if (my > maxYIdx) maxYIdx = my;
					if (my < minYIdx) minYIdx = my;
					if (mx < minXIdx) minXIdx = mx;
					if (mx > maxXIdx) maxXIdx = mx;
					if (i>0) list.add(ncells[i]);
				}
			}
			// Breadth-first: each pass handles the valid cells found by the previous pass, and the
			// loop ends when a pass finds none. The null check stops any slot being filled twice.
			while (!list.isEmpty()) {
				// get batch
				CWCell[] batch = new CWCell[list.size()];
				list.toArray(batch); list.clear();
				for (int i = 0; i < batch.length; i++) {
					CWCell cell1 = batch[i];
					for (int j = 1; j<9; j++) {
						int gx = cell1.gridX + cur[j];
						int gy = cell1.gridY + cuy[j];
						if (grid[gy][gx]!=null) continue;
						// try create missing cells on grid
						int x3 = cell1.getCenterX() + (cur[j] * avgWidth);
						int y3 = cell1.getCenterY() + (cuy[j] * avgHeight);
						Histogram histo3 = new Histogram(img, x3-(avgWidth>>1), y3-(avgHeight>>1), width, width,
								this.params.getDouble("nextCellMinBgMainColorCoverage"),
								this.params.getDouble("nextCellMinBgColorTotalCoverage"),
								this.params.getInt("nextCellMainBgColorTolerance"));
						int idx3 = nextId++;
						double nextStepCoverage = this.params.getDouble("nextCellMinStepBgCoverage");
						this.params.getDouble("nextCellMinTotalBgCoverage");
						cell = new CWCell(idx3, img, histo3, x3, y3, height, height, nextStepCoverage);
						// Stored even when invalid, which blocks later probes of this slot.
						grid[gy][gx] = cell; cell.gridX = gx; cell.gridY = gy;
						if (cell.validate(width)) {
							validCount++;
							if (gy > maxYIdx) maxYIdx = gy;
							if (gy < minYIdx) minYIdx = gy;
							if (gx < minXIdx) minXIdx = gx;
							if (gx > maxXIdx) maxXIdx = gx;
							list.add(cell);
						}
					}
				}
			}

			// trim the grid
			grid2 = (CWCell[][])Array.newInstance(CWCell.class, maxYIdx-minYIdx+1, maxXIdx-minXIdx+1);
			for (int ii=0; ii<grid2.length; ii++)
				for (int jj=0; jj<grid2[0].length; jj++)
					grid2[ii][jj] = grid[minYIdx+ii][minXIdx+jj];
			grid = grid2;
			this.cells = grid;
		}
	}

	public CWScan(DetectionParams params, int[][] img, float x, float y, double radiusF, double minBoxWidthF) {
		this.params = params;
		this.image = img;
		rows = img.length;
		cols = img[0].length;
		scanXf = x;
		scanYf = y;
		this.radiusF = radiusF;
		this.minBoxWidthF = minBoxWidthF;
		int dimX = cols;
		// x scales with columns and y with rows, but the radius and minimum box width both scale
		// with image width, e.g. 1000 columns at radiusF 0.05 give r=50.
		this.x = (int)Math.round(x * (double)dimX);
		this.y = (int)Math.round(y * (double)rows);
		int maxDim = dimX > rows ? (dimX / 2) : (rows / 2);
		this.r = (int)Math.round(radiusF * (double)dimX);
		this.minBoxW = (int)Math.round(minBoxWidthF * (double)dimX);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CWScan [mImg=");
		builder.append(image[0].length);
		builder.append("x");
		builder.append(image.length);
		builder.append(", mScanXf=");
		builder.append(this.scanXf);
		builder.append(", mScanYf=");
		builder.append(this.scanYf);
		builder.append(", mRadiusF=");
		builder.append(this.radiusF);
		builder.append(", mMinBoxWidthF=");
		builder.append(this.minBoxWidthF);
		builder.append(", x=");
		builder.append(this.x);
		builder.append(", y=");
		builder.append(this.y);
		builder.append(", r=");
		builder.append(this.r);
		builder.append(", minBoxW=");
		builder.append(this.minBoxW);
		builder.append("]");
		return builder.toString();
	}

}
