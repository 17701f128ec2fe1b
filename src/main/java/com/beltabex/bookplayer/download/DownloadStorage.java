/*
 * Storage target for downloads: prepares a sized, versioned file, checks whether it exists and
 * opens a DownloadWriter on it.
 */
package com.beltabex.bookplayer.download;

public interface DownloadStorage {
	public boolean prepareFile(String target, long size, String version) throws DownloadException;
	public boolean exists(String target);
	public DownloadWriter openWriter(String filePath, String target);
}
