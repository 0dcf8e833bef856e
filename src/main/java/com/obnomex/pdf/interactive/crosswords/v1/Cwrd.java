/*
 * Holds one scan's trimmed cell grid together with the pixel extent of its cell centres, and also
 * acts as a group. addMatch accepts scans whose grids line up with this one and keeps them as
 * members, and buildConsensus votes slot by slot across the group. When a group passes 20 members
 * it stores a consensus, and the detector uses that consensus's extent to skip scan points.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class Cwrd {

	protected List<Cwrd> members = new ArrayList<>();
	protected int originX, originY;

	public static Cwrd fromScan(CWScan scan) {
		if (scan.validCount < 3) return null;
		Cwrd match = new Cwrd();
		// Stores the image column and row counts.
		match.originX = scan.cols;
		match.originY = scan.rows;
		match.cells = scan.cells;

		// find h, v extent
		match.rowCount = match.cells.length;
		match.colCount = match.cells[0].length;
		match.minX = Integer.MAX_VALUE;
		match.minY = Integer.MAX_VALUE;
		// Extent is in cell-centre pixels; minX and minY start high and maxX and maxY at 0 so
		// they only move with a centre.
		for (int i=0; i<match.rowCount; i++) {
			for (int j=0; j<match.colCount; j++) {
				if (match.cells[i][j]==null) continue;
				if (match.cells[i][j].getCenterX() < match.minX) match.minX = match.cells[i][j].getCenterX();
				if (match.cells[i][j].getCenterX() > match.maxX) match.maxX = match.cells[i][j].getCenterX();
				if (match.cells[i][j].getCenterY() < match.minY) match.minY = match.cells[i][j].getCenterY();
				if (match.cells[i][j].getCenterY() > match.maxY) match.maxY = match.cells[i][j].getCenterY();
			}
		}

		return match;
	}

	public Cwrd buildConsensus() {
		List<Cwrd> rcds = new ArrayList<>();
		rcds.add(this);
		rcds.addAll(members);
		// Needs at least five scans, counting this one.
		if (rcds.size()<5) return null;
		// The vote threshold is 20% of the scans with a minimum of 2, e.g. 12 scans give
		// round(2.4)=2 and 23 give 5.
		int mm = Math.round(rcds.size() * 0.2f);
		mm = Math.max(mm, 2);
		Cwrd mx = new Cwrd();
		mx.cells = (CWCell[][])Array.newInstance(CWCell.class, this.rowCount, this.colCount);
		mx.minX=0; mx.minY=0; mx.maxX=0; mx.maxY=0;
		int found = 0;
		for (int i=0; i<this.rowCount; i++) for (int j=0; j<this.colCount; j++) {
			int c = 0; CWCell cell = null;
			for (int k=0; k<rcds.size(); k++) {
				// The slot takes the valid cell whose vote reaches the threshold, scanning this
				// grid first and then members in order.
				cell = rcds.get(k).cells[i][j];
				if (cell!=null && cell.valid) {
					c++;
					if (c >= mm) {
						mx.cells[i][j] = cell; found++; break;
					}
				}
			}
		}
		if (found==0) return null;
		// The extent is the integer average over all scans in the group.
		int divide = rcds.size();
		for (int i=0; i<rcds.size(); i++) {
			Cwrd rcd = rcds.get(i);
			mx.minX += rcd.minX; mx.minY += rcd.minY;
			mx.maxX += rcd.maxX; mx.maxY += rcd.maxY;
		}
		mx.minX/=divide; mx.minY/=divide; mx.maxX/=divide; mx.maxY/=divide;
		mx.originX = this.originX; mx.originY = this.originY;
		mx.rowCount = this.rowCount; mx.colCount = this.colCount;
		return mx;
	}

	public boolean addMatch(Cwrd rcd) {
		// shape check
		if (rcd.cells.length!=this.rowCount || rcd.cells[0].length!=this.colCount) return false;
		// all counts slots where either side has a valid cell, and eval counts slots where both
		// are valid and their centres lie within 2 px on each axis, e.g. 8 of 10 gives 0.8 and is
		// accepted.
		int eval = 0, all = 0;
		for (int i=0; i<rowCount; i++) {
			for (int j=0; j<colCount; j++) {
				CWCell cell0 = this.cells[i][j], cell1 = rcd.cells[i][j];
				if (cell0==null && cell1==null) continue;
				if (cell0==null || cell1==null) {
					if ((cell0!=null && cell0.valid) || (cell1!=null && cell1.valid)) all++;
					continue;
				}
				if (cell0.valid || cell1.valid) { all++; }
				int dx = Math.abs(cell0.getCenterX()-cell1.getCenterX()), dy = Math.abs(cell0.getCenterY()-cell1.getCenterY());
				if (cell0.valid && cell1.valid) {
					if (dx<=2 && dy<=2)
						eval++;
				}
			}
		}
		// When all is 0 the ratio is NaN, and the negated test rejects it.
		float eval2 = (float)eval / (float)all;
		if (!(eval2 >= 0.8f)) return false;
		this.members.add(rcd);
		// The stored consensus is built only once, when the member count first passes 20.
		if (this.members.size() > 20 && this.consensus==null) {
			this.consensus = this.buildConsensus();
		}
		return true;
	}

	protected int minX, minY, maxX, maxY;
	protected int rowCount, colCount;
	protected CWCell[][] cells;
	protected Cwrd consensus = null;

	protected Cwrd() {

	}

}
