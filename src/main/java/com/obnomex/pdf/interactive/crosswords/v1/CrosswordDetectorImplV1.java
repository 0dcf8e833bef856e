/*
 * Runs a CWScan at each scan point and groups scans whose cell grids line up into Cwrd groups. It
 * then turns each group's consensus into a Crossword added to a copy of the input list. A scan
 * point inside an existing consensus extent is skipped. A failure during setup or while building
 * objects returns null, while a failure in one scan is printed and that point is skipped.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.CrosswordDetector;

import java.util.ArrayList;
import java.util.List;

public class CrosswordDetectorImplV1 extends CrosswordDetector {

	@Override
	public List<InteractiveObject> detect(int[][] img, List<InteractiveObject> objects) {
		List<InteractiveObject> list;
		int x1, y1;
		int vScan, hScan;
		double radius, minBoxWidth;
		float[][][] scanPoints;
		List<Cwrd> unlinked;
		try {
			// Copies the input, so the caller's list is left unchanged.
			list = new ArrayList<>(objects);
			// get image dimensions
			x1 = img[0].length;
			y1 = img.length;
			// get scan points
			vScan = this.detectionParams.getInt("numScanPointsVertical");
			hScan = this.detectionParams.getInt("numScanPointsHorizontal");
			radius = this.detectionParams.getDouble("scanRadius");
			minBoxWidth = this.detectionParams.getDouble("minBoxWidth");
			scanPoints = this.createScanPoints();
			unlinked = new ArrayList<>();
		} catch (Throwable ex) {
			return null;
		}
		for (int i = 0; i<vScan; i++)
			for (int j = 0; j<hScan; j++) {
				float x, y;
				CWScan scan;
				try {
					x = scanPoints[i][j][0];
					y = scanPoints[i][j][1];
					scan = new CWScan(this.detectionParams, img, x, y, radius, minBoxWidth);
				} catch (Throwable ex) {
					return null;
				}
				// Only a group with a stored consensus can cover a point, and one is stored only
				// after the group passes 20 members.
				boolean coveredBy = false;
				try {
					for (int k = 0; k<unlinked.size(); k++) {
						Cwrd mx = unlinked.get(k).consensus;
						if (mx != null && scan.x >= mx.minX && scan.x <= mx.maxX && scan.y >= mx.minY && scan.y <= mx.maxY) {
							coveredBy = true;
							break;
						}
					}
					// a covered scan point is skipped
					if (coveredBy) {
						continue;
					}
					scan.scanCells();
					// Needs three or more valid cells, the same minimum that fromScan checks.
					if (scan.validCount > 2) {
						Cwrd cwrd = Cwrd.fromScan(scan);
						if (cwrd == null) {
							break;
						}
						boolean merged = false;
						// Joins the first group whose addMatch accepts it, otherwise starts a new
						// group.
						for (int k = 0; k<unlinked.size(); k++) {
							if (unlinked.get(k).addMatch(cwrd)) {
								merged = true;
								break;
							}
						}
						if (!merged) unlinked.add(cwrd);
					}
				} catch (Throwable ex) {
					System.out.println("EX: " + ex.toString());
					continue;
				}
			}
		// create interactive objects
		try {
			for (int i = 0; i<unlinked.size(); i++) {
				// Groups with fewer than five scans, or with no voted cell, give null and are
				// dropped.
				Cwrd mx = unlinked.get(i).buildConsensus();
				if (mx != null) {
					Crossword.Cell[][] cells = new Crossword.Cell[mx.rowCount][mx.colCount];
					for (int row = 0; row<mx.cells.length; row++) {
						for (int col = 0; col<mx.cells[row].length; col++) {
							if (mx.cells[row][col] == null) {
								continue;
							}
							// Null slots stay null in the Crossword; non-null invalid cells become
							// INVALID.
							Crossword.CELL_TYPE cellType = Crossword.CELL_TYPE.INVALID;
							CWCell cell0 = mx.cells[row][col];
							if (cell0.valid) {
								cellType = Crossword.CELL_TYPE.EDITABLE;
							}
							// Passes the pixel bounds as left, top, right and bottom.
							Crossword.Cell cell = new Crossword.Cell(cellType, col, row,
									cell0.left, cell0.top, cell0.left + cell0.width, cell0.top + cell0.height);
							cells[row][col] = cell;
						}
					}
					Crossword crossword = new Crossword(x1, y1, cells);
					crossword.scale(x1, y1);
					list.add(crossword);
				}
			}
		} catch (Throwable ex) {
			return null;
		}
		return list;
	}

	public CrosswordDetectorImplV1(DetectionParams detectionParams) {
		super(detectionParams);
	}

	public float[][][] createScanPoints() {
		try {
			int vScan = this.detectionParams.getInt("numScanPointsVertical");
			int hScan = this.detectionParams.getInt("numScanPointsHorizontal");
			int divide = this.detectionParams.getInt("divide");
			float[][][] scanPoints = new float[vScan][hScan][2];
			for (int i = 0; i<vScan; i++)
				for (int j = 0; j<hScan; j++) {
					// Points sit at (j+1)/hScan and (i+1)/vScan, e.g. hScan=4 gives 0.25, 0.5,
					// 0.75 and 1.0. Even rows shift right by a tenth of the spacing, and even
					// columns shift down by a quarter.
					float x = (1f / (float)hScan) * (float)(j + 1);
					float y = (1f / (float)vScan) * (float)(i + 1);
					float dx = (1f / (float)hScan) / 10f;
					float dy = (1f / (float)vScan) / 4f;
					if ((i & 1) != 0) dx = 0f;
					if ((j & 1) != 0) dy = 0f;
					x += dx;
					y += dy;
					scanPoints[i][j][0] = x;
					scanPoints[i][j][1] = y;
				}
			// reorder scanpoints
			List<float[][]> rearrScanPoints = new ArrayList<>();
			// Takes every divide-th row from offset 0, then from offset 1, and so on, e.g. six
			// rows with divide 2 give 0,2,4,1,3,5. If divide is below 1, the list stays empty, get
			// throws, and null is returned.
			for (int i = 0; i<divide; i++) {
				for (int j = i; j<scanPoints.length; j += divide) {
					rearrScanPoints.add(scanPoints[j]);
				}
			}
			for (int i = 0; i<scanPoints.length; i++) {
				scanPoints[i] = rearrScanPoints.get(i);
			}
			return scanPoints;
		} catch (Throwable ex) {
			return null;
		}
	}

}
