/*
 * Serves a document stored as a directory of one-PDF-per-page files as a single PdfLib. open()
 * reads the page layout through PPDPagesMap and builds one PdfRawPage per entry, sized from that
 * entry's box. Each PdfRawPage is built with this core, so its content comes from getDocument,
 * which lazily opens a PDFCore for one page file and keeps it in a four-entry LRU cache. open()
 * must succeed before getDocument is used, because the cache is created there. Tile rendering and
 * text search are not provided at this level.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;

public class PPDCore implements PdfLib {

	/**
	 * Reads the PageNumber field of the map entry, returning -1 for an index outside
	 * 0..pageCount-1 or an empty entry.
	 */
	public int getPageNumber(int idx){
		if(idx < 0 || idx >= pagesMap.pageCount)
			return -1;
		PPDPagesMap.PPDPage page = pagesMap.pages[idx];
		if(page != null)
			return page.pageNumber;
		return -1;
	}
	
	public boolean open(){
		try{
			// Any JSON, file or parse failure while building the map ends in the catch below and
			// makes open() return false.
			pagesMap = new PPDPagesMap(file);
			PPDPagesMap.PPDPage page = null;
			pageCount = pagesMap.pageCount;
			if(pageCount <= 0)
				return false;
			
			pages = new PdfRawPage[pageCount];
			
			for (int i = 0; i < pageCount; i++) {
				page = pagesMap.pages[i];				
				pages[i] = new PdfRawPage(this, i, page.box.width(), page.box.height());				
			}
			
			// At most four opened page documents stay in the cache; only entries dropped by
			// eviction are closed here, not those removed with remove().
			cache = new LruCache<Integer, PDFCore>(4){

				@Override
				protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
					if(evicted)
						oldValue.close(false);				
				}
				
			};
			
			return true;
		}catch(Throwable t){
			return false;
		}
	}
	
	public PPDCore(File root){
		
		this.file = root;		
		path = file.getAbsolutePath();
		// For a directory named "issue" this yields "issue.%d.pdf", so page index 0 maps to
		// "issue.1.pdf".
		filePattern = file.getName() + ".%d.pdf";		
		
	}
	
	private PdfRawPage pages[];
	private PPDPagesMap pagesMap;
	private boolean enabled[];
	private int pageCount;
	private File file;
	private String path;
	private String filePattern;
	private LruCache<Integer, PDFCore> cache;
	
	@Override
	public void close(boolean terminate) {
		// With terminate set nothing is released; otherwise evictAll closes every cached PDFCore
		// and the page list is dropped.
		if(terminate){
			return;			
		}else{			
			if(cache != null)
				cache.evictAll();
			pages = null;
			path = null;
			pageCount = -1;		
		}			
	}
	
	/**
	 * Three-slot ring of the most recently noted page indexes, where -1 marks an empty slot.
	 */
	private int ringIndex = 0;
	private int recentPages[] = {-1, -1, -1};
	
	@Override
	public void noteRecentPage(int idx) {
		boolean found = false;
		for (int j = 0; j < recentPages.length; j++) {
			if(recentPages[j] == idx){
				found = true;
				break;
			}
		}
		// A new index overwrites the oldest slot: after 5, 6, 7 the ring holds {5,6,7}, and noting
		// 8 gives {8,6,7} with ringIndex 1, while noting 6 again changes nothing.
		if(!found){
			recentPages[ringIndex] = idx;
			ringIndex++;
			ringIndex %= recentPages.length;
		}	
	}
	
	@Override
	public PdfRawPage[] getPages(){
		return pages;
	}

	@Override
	public void cancel(){
		
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public boolean renderTile(int aPageNumber, Bitmap bmp, int bmpWidth, int bmpHeight, int kx, int ky, int kw, int kh) {
		throw new IllegalStateException("should not ever get in here..");
	}

	@Override
	public PdfTextSearchTask startSearch(String textToFind, PdfTextSearchListener callback) {		
		return null;
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}
	
	@Override
	public PdfRawPage getPage(int idx){
		// After close(false) this returns null; an index out of range throws
		// ArrayIndexOutOfBoundsException.
		return pages == null ? null : pages[idx];
	}
	
	@Override
	public String getPath(){
		return path;
	}
	
	/**
	 * Every PDFCore ever created is kept here by page index, even after cache eviction closes it,
	 * so later requests reuse and reopen the same instance.
	 */
	private SparseArray<PDFCore> documents = new SparseArray<PDFCore>();

	public synchronized PdfLib getDocument(int idx) {
		
		// Touching the recent pages marks them most recently used, so the put below evicts some
		// other page first; -1 slots simply miss.
		for (int i = 0; i < recentPages.length; i++) {
			cache.get(recentPages[i]);
		}
		
		PDFCore instance = cache.get(idx);		
		if(instance != null)
			return instance;
		
		instance = documents.get(idx);
		
		if (instance == null){
			
			File pdf = null;
			
			try{
				
				pdf = getPageFile(idx);
				if(pdf == null)
					return null;
				instance = new PDFCore(this, pdf, 16);
				
				documents.put(idx, instance);
			}catch(Throwable t){
				instance = null;			
			}		
		}		
		if(instance == null)
			return null;

		// The instance goes into the cache before open(); on failure it is closed explicitly,
		// because remove() does not trigger the close in entryRemoved.
		cache.put(idx, instance);
		
		if(instance.open())
			return instance;
		
		instance.close(false);
		cache.remove(idx);
		return null;
	}
	
	public File getPageFile(int idx){		
		File pdf;
		boolean exists;
		synchronized(this){
			
			// A null flag array lets every page through; otherwise idx must lie within the array
			// or an exception is thrown.
			if(this.enabled != null){
				if(!this.enabled[idx])
					return null;
			}			
						
			// Files are numbered from 1, so idx 2 looks for "<name>.3.pdf"; the existence check
			// runs inside the lock.
			pdf = new File(file, String.format(filePattern, idx + 1));
			exists = pdf.exists();
		}
		if(exists){
			return pdf;
		}
		return null;
	}
	
	/**
	 * Unlike getPageFile, a missing flag array here reports the page as disabled.
	 */
	public boolean isPageEnabled(int page){
		if (this.enabled == null)
			return false;
		if(page >= 0 && page < this.enabled.length)
			return this.enabled[page];		
		return false;
	}
	
	/**
	 * The first call sizes the flag array; later calls copy into it, so they must not pass a
	 * longer array.
	 */
	public synchronized void setEnabledPages(boolean[] enabledPages){
		if (this.enabled == null)
			this.enabled = new boolean[enabledPages.length];			
		System.arraycopy(enabledPages, 0, this.enabled, 0, enabledPages.length);		
	}
}
