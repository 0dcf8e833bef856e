/*
 * A ZipDir with no directory on disk: it passes null to the base constructors, so no paths are
 * set, and it keeps the name itself because the base getName reads it from the dir. Each operation
 * is inert: state changes are ignored, delete reports success, progress and state stay 0, there
 * are no files, and each obtainDownload call returns a new download that never starts.
 */
package com.obnomex.util.download.zip;

import com.obnomex.pdf.PdfPPDService;

import java.io.File;

class InactiveZipDir extends ZipDir 
{
	String name;
	@Override
	public String getEventName()
	{
		return "pdfZipEvent-" + getNumber();
	}
	/**
	 * Same parsing as ZipDir.getNumber but on the stored name: "42" and "42.preview.zip" both give
	 * 42 (12 characters stripped), anything else or a null name gives -1.
	 */
	@Override
	public int getNumber()
	{
		try {
			return Integer.parseInt(name);
		} catch (Throwable ignored) {
		}
		try {
			return Integer.parseInt(name.substring(0, name.length() - 12));
		} catch (Throwable ignored) {
		}
		return -1;
	}
	@Override
	public boolean isPreview()
	{
		return name.endsWith(".preview.zip");
	}
	
	
	
	InactiveZipDir(ZipDlManager manager, File dir, String name,
			String currentFile, String version, long timestamp) {
		super(manager, null, name, currentFile, version, timestamp);
		this.name = name;
	}

	InactiveZipDir(ZipDlManager manager, File dir, String name, String[] fileNames,
		String version, long timestamp) {
		super(manager, null, name, fileNames, version, timestamp);
		this.name = name;
	}
	
	@Override
	void setState(int state) {/*nop*/}

	@Override
	public synchronized boolean delete() {
		return true;
	}

	@Override
	public synchronized ZipDownload obtainDownload(boolean priority) {
		// A fresh object each call that is not kept, so getCurrentDownload still returns null.
		return new ZipDownload() {
			
			@Override
			public void setListener(ZipDownloadListener listener) {
				// nop
			}
			
			@Override
			public void removeListener(ZipDownloadListener listener) {
				// nop
			}
			
			@Override
			public ZipDir getDir()
			{
				return InactiveZipDir.this;
			}
			
			@Override
			public void addCompletedListener(ZipDownloadCompletedListener listener)
			{
				// nop
			}
			
			@Override
			public boolean tryStart()
			{
				return false;
			}
			
			@Override
			public int getProgressScale() {
				return 1000;
			}
			
			@Override
			public int getProgress() {
				return 0;
			}
			
			@Override
			public void stop() {
			}

			@Override
			public void addPartsDownload(PdfPPDService.PPDPartsDownload partsDownload) {
				// as every download: the parts wait for this ZIP's completion, which never comes here
				addCompletedListener(partsDownload);
			}
		};
	}

	@Override
	public synchronized int getProgress(int scale) {
		return 0;
	}

	@Override
	public synchronized ZipDownload getCurrentDownload() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public File[] getFiles() {
		return new File[]{};
	}
	
	@Override
	public void selectFile(int index)
	{
	}
	
}
