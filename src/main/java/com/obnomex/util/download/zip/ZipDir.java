/*
 * One ZIP download directory and its persisted record. A dir is either restored from the _zdlinfo_
 * file inside it, which holds the pack file name, current file, version, size and timestamp, or
 * set up fresh from a name with either one current file or a list of file names. Restoring with
 * differing request values marks it dirty and keeps them pending until delete() removes the
 * directory and adopts them. obtainDownload creates the ZipDownloadTask that drives the download.
 */
package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class ZipDir {
	File dir;
	private File infoFile;
	private File packFile;
	private String currentFile;
	private String[] fileNames;
	private String version;
	private long size;
	private long timestamp;
	private boolean dirty = false;
	/**
	 * Restoring sets 0 while _pack_ exists and 3 once it is gone; getProgress reports 0 and the
	 * full scale for these.
	 */
	private int state;
	private ZipDlManager manager;
	private boolean paused = false;
	private String title = null;
	private String subtitle = null;
	ZipDownloadTask download;
	/** Set by the app for downloads that must name the device and go over https. */
	boolean secure = false;
	
	public String getEventName()
	{
		return "pdfZipEvent-" + getNumber();
	}
	
	/**
	 * Request values from the latest restoring constructor, applied by delete() only when dirty.
	 */
	private long pendingTimestamp;
	private String pendingVersion;
	private String pendingCurrentFile;	
	
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Reads the record field by field, so a missing or short file throws IOException; whether
	 * _pack_ exists decides the state, since save() creates it while the state is 0.
	 */
	ZipDir(ZipDlManager manager, File dir) throws IOException {
		this.manager = manager;
		this.dir = dir;
		infoFile = new File(this.dir, "_zdlinfo_");
		DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
		packFile = new File(this.dir, dis.readUTF());
		currentFile = dis.readUTF();
		version = dis.readUTF();
		size = dis.readLong();
		timestamp = dis.readLong();
		dis.close();
		
		if (packFile.exists()) {
			state = 0;
		} else {
			state = 3;
		}
	}

	ZipDir(ZipDlManager manager, File dir, String currentFile,
			String version, long timestamp) throws IOException {
		this(manager, dir);
		dirty = !this.currentFile.equals(currentFile)
			 || !this.version.equals(version)
			 || this.timestamp != timestamp;
		pendingTimestamp = timestamp;
		pendingVersion = version;
		pendingCurrentFile = currentFile;
		if ((state == 1 || state == 2) && dirty) {
			delete();
			setup(dir.getParentFile(), dir.getName(), currentFile, version, timestamp);
		}
	}
	
	ZipDir(ZipDlManager manager, File dir, String name, String currentFile,
			String version, long timestamp) {
		this.manager = manager;
		setup(dir, name, currentFile, version, timestamp);
	}

	ZipDir(ZipDlManager manager, File dir, String name, String[] fileNames,
		String version, long timestamp) {
		this.manager = manager;
		setupFromList(dir, name, fileNames, version, timestamp);
	}
	
	ZipDir(ZipDlManager manager, File dir, String[] fileNames, String version,
			long timestamp) throws IOException {
		this(manager, dir);

		// Also dirty when the stored current file is not among the new names; the pending current
		// file is null because list mode has none yet.
		dirty = !this.version.equals(version) || this.timestamp != timestamp;
		boolean contains = false;
		for (int i = 0; i < fileNames.length; i++) {
			if (currentFile.equals(fileNames[i])) {
				contains = true;
				break;
			}
		}
		dirty = dirty || !contains;
		pendingTimestamp = timestamp;
		pendingVersion = version;
		pendingCurrentFile = null;
		if ((state == 1 || state == 2) && dirty) {
			delete();
			setupFromList(dir.getParentFile(), dir.getName(), fileNames, version, timestamp);
		}
	}

	void setState(int state) {
		this.state = state;
	}

	/**
	 * A dir without a directory counts as deleted. Otherwise the download is aborted and dropped
	 * from the manager before the files go, pending values replace stored ones if dirty, and
	 * evZipDirRemoved is posted.
	 */
	public synchronized boolean delete() {
		if (dir == null) {
			return true;
		}
		if (download != null) {
			download.abort();
			manager.removeDownload(download);
		}
		download = null;
		boolean deleted = ZipDlManager.deleteRecursively(dir);
		if (dirty) {
			timestamp = pendingTimestamp;
			version = pendingVersion;
			currentFile = pendingCurrentFile;
			dirty = false;
		}
		EV.post("evZipDirRemoved", this);
		return deleted;
	}

	/**
	 * Reuses the current task; if it was asked to stop and the directory can be deleted, the dir
	 * restarts at state 0 with a new task. The deletion runs only when a stop was requested.
	 */
	public synchronized ZipDownload obtainDownload(boolean priority) {
		if (download == null) {
			download = new ZipDownloadTask(manager, this, priority);
		}
		if (download.isStopRequested() && dir != null && ZipDlManager.deleteRecursively(dir)) {
			state = 0;
			download = null;
			download = new ZipDownloadTask(manager, this, priority);
		}
		return download;
	}

	public File getDir() {
		return dir;
	}

	public synchronized int getProgress(int scale) {
		if (state == 0) {
			return 0;
		} else if (state == 3) {
			return scale;
		}
		if (download != null) {
			// Integer scaling, e.g. progress 250 of a 1000 scale at scale 100 gives 25.
			return download.getProgress() * scale / download.getProgressScale();
		}
		return 0;
	}

	public synchronized ZipDownload getCurrentDownload() {
		return download;
	}

	synchronized void cancel() {
		manager.removeDownload(download);
		download = null;
		state = 0;
	}

	public String getTitle()
	{
		return title;
	}
	
	public String getSubtitle()
	{
		return subtitle;
	}
	
	public String[] getFileNames() {
		return fileNames;
	}

	public String getName() {
		return dir.getName();
	}
	/**
	 * Parses the name as a number, else strips the 12 characters of ".preview.zip", e.g.
	 * "7.preview.zip" gives 7; anything else gives -1.
	 */
	public int getNumber()
	{
		try {
			return Integer.parseInt(getName());
		} catch (Throwable ignored) {
		}
		try {
			return Integer.parseInt(getName().substring(0, getName().length() - 12));
		} catch (Throwable ignored) {
		}
		return -1;
	}
	
	/**
	 * Single-file mode: clears fileNames and resets the state to 0; with a null dir the paths are
	 * left as they were.
	 */
	void setup(File dir, String name, String currentFile, String version,
			long timestamp) {
		state = 0;
		if (dir != null) {
			this.dir = new File(dir, name);
			packFile = new File(this.dir, "_pack_");
			infoFile = new File(this.dir, "_zdlinfo_");
		}
		this.currentFile = currentFile;
		fileNames = null;
		this.version = version;
		this.timestamp = timestamp;
	}

	/**
	 * List mode: the URLs become fileNames and currentFile stays null until selectFile picks one.
	 */
	void setupFromList(File dir, String name, String[] urls,
			String version, long timestamp)
	{
		state = 0;
		if (dir != null) {
			this.dir = new File(dir, name);
			packFile = new File(this.dir, "_pack_");
			infoFile = new File(this.dir, "_zdlinfo_");
		}
		currentFile = null;
		fileNames = urls;
		this.version = version;
		this.timestamp = timestamp;		
	}
	
	public int getState() {
		return state;
	}

	public long getSize() {
		return size;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public File getPackFile() {
		return packFile;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Writes the record in the exact order the restoring constructor reads it, so both must change
	 * together; any failure, checked or not, is rethrown unchecked.
	 */
	void save() {
		try {
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (state == 0 && !packFile.exists()) {
				packFile.createNewFile();
			}
			if (!infoFile.exists()) {
				infoFile.createNewFile();
			}
			DataOutputStream dos = new DataOutputStream(
					new FileOutputStream(infoFile));
			dos.writeUTF(packFile.getName());
			dos.writeUTF(currentFile);
			dos.writeUTF(version);
			dos.writeLong(size);
			dos.writeLong(timestamp);
			dos.close();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public boolean isPreview() {
		return getName().endsWith(".preview.zip");
	}
	
	public boolean isPaused() {
		return paused;
	}

	public File[] getFiles() {
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.equals("_zdlinfo_");
			}
		});
	}

	public void selectFile(int index)
	{
		// Only an index at or above the list length is ignored, as is a dir not in list mode.
		if ((fileNames == null) || (index >= fileNames.length))
			return;
		currentFile = fileNames[index];
	}
	
	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	/**
	 * The token the dir was requested with (the app passes the document's download flags), which
	 * tells what kind of content the ZIP holds.
	 */
	public String getContentType()
	{
		return version;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
