/*
 * A ZipDlManager that lists no dirs and hands out InactiveZipDir objects for each request; stopAll
 * does nothing.
 */
package com.obnomex.util.download.zip;

import java.util.ArrayList;
import java.util.List;

public class InactiveZipDlManager extends ZipDlManager 
{
	@Override
	public List<ZipDir> listDirs()
	{
		return new ArrayList<ZipDir>();
	}

	@Override
	public ZipDir getDir(
			String name,
			String currentFile,
			String version,
			long size)
	{
		// Any failure while building the dir yields null rather than an exception.
		try {
			return new InactiveZipDir(this, null, name, currentFile, version, size);
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	@Override
	public ZipDir getDirForUrls(
			String name,
			String[] urls,
			String version,
			long size)
	{
		try {
			return new InactiveZipDir(this, null, name, urls, version, size);
		} catch (Throwable ignored) {
			return null;
		}
	}
	
	@Override
	public synchronized void stopAll()
	{
	}
}
