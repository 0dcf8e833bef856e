/*
 * Loads the page layout of a split document from PagesMap.json in its directory and creates a
 * cache/ subdirectory next to it. The JSON object is keyed "1" to "n", and each entry becomes a
 * PPDPage holding its page number, real page numbers, double-page flag, box rectangle and the
 * paths of its PDF and thumbnail. pageFlags is shared with the pages, each of which records there
 * whether its thumbnail was saved.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PPDPagesMap {
	
	protected int pageCount = 0;

	protected File directory, cacheDirectory;
	
	protected PPDPage pages[];
	protected boolean pageFlags[];

	public PPDPagesMap(File directory) throws JSONException {
		
		this.directory = directory;
		this.cacheDirectory = new File(this.directory, "cache/");
		
		if(!this.cacheDirectory.exists())
			this.cacheDirectory.mkdir();
		
		String pdfName = directory.getName();
		
		String pagesJsonPath = TextUtils.readTextFile(new File(directory, "PagesMap.json"));
		JSONObject jPages = new JSONObject(pagesJsonPath);
		// pageCount is the number of keys, so the keys must run "1" to "n" without gaps, or
		// getJSONObject below throws JSONException.
		pageCount = jPages.length();

		pageFlags = new boolean[pageCount];
		pages = new PPDPage[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pages[i] = new PPDPage(i, pdfName, jPages.getJSONObject(Integer.toString(i + 1)));
		}
		
	}
	
	public class PPDPage{
		
		protected int pageNumber;
		protected int[] realPages;
		protected boolean doublePage;		
		protected File thumbFile, pdfFile;
		protected Rect box;
		protected boolean rendered = false;
		protected String pdfName;
		protected int index;

		public PPDPage(int index, String pdfName, JSONObject jPage) throws JSONException {
			
			this.pdfName = pdfName;
			this.index = index;
			
			pageNumber = jPage.getInt("PageNumber");
			
			// For directory "issue" and PageNumber 3 this names "issue.3.pdf" and "Page_3.png"
			// inside the directory.
			pdfFile = new File(directory, String.format("%1$s.%2$s.pdf", this.pdfName, pageNumber));
			thumbFile = new File(directory, String.format("Page_%1$s.png", pageNumber));
			
			int rp = jPage.getInt("RealPageNumber");
			
			doublePage = jPage.getBoolean("DoublePage");
			// A double page spans two consecutive real pages: RealPageNumber 4 gives {4, 5}.
			if(doublePage){
				realPages = new int[2];
				realPages[0] = rp;
				realPages[1] = rp + 1;
			}else{
				realPages = new int[1];
				realPages[0] = rp;
			}
			
			String sBox = jPage.getString("Box");			
			// Spaces and braces are stripped, so "{0, 0, 800, 1200}" becomes Rect(0, 0, 800,
			// 1200), read as left, top, right, bottom; fewer than four numbers throws.
			String pointsAry[] = sBox.replace(" ", "").replace("{", "").replace("}", "").split(",");
			box = new Rect(
					Integer.parseInt(pointsAry[0]), 
					Integer.parseInt(pointsAry[1]), 
					Integer.parseInt(pointsAry[2]), 
					Integer.parseInt(pointsAry[3]));			
		}

		public int getNumber(){
			return pageNumber;
		}
		
		public int getPageNumber(){
			return pageNumber;
		}
		
		public boolean isRendered() {
			return this.rendered;
		}

		/**
		 * When the page PDF exists, an existing thumbnail is moved into cache/ as
		 * "<pageNumber-1>.thumb" (page 3 gives "2.thumb"), and rendered takes the rename result;
		 * with no thumbnail present the page counts as rendered.
		 */
		public boolean saveThumbnail() {
			
			// without the page pdf the previous state is kept
			if (pdfFile.exists()) {
				if (thumbFile.exists() == true) {
					rendered = thumbFile.renameTo(new File(cacheDirectory, String.format("%1$s.thumb", pageNumber - 1)));
				}else
					rendered = true;
			}

			pageFlags[index] = rendered;
			
			return rendered;
		}
		
	}
	
	/**
	 * Linear scan by PageNumber rather than index; returns null when no entry matches.
	 */
	public PPDPage findPage(int pageNumber){
		for (int i = 0; i < pages.length; i++) {
			if(pages[i].pageNumber == pageNumber)
				return pages[i];			
		}
		return null;
	}
	
	public PPDPage getPage(int idx){
		return pages[idx];
	}
	
	public int getPageCount(){
		return this.pageCount;
	}

	public boolean[] getPageFlags() {
		return pageFlags;
	}
}
