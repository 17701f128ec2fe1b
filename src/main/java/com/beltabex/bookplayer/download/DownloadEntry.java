/*
 * Abstract base describing one downloadable entry: a name, a path, a total size, the files it
 * holds (each with size, path, name and revision) and request headers as key/value pairs.
 * Subclasses fill the protected fields and name their DownloadProvider. Only the downloaded byte
 * count can be changed from outside.
 */
package com.beltabex.bookplayer.download;

import java.util.List;

public abstract class DownloadEntry {
	public static class FileItem {
		public long size;
		public String path;
		public String name;
		public String revision;
	}
	
	public static class KeyValue {
		public String key;
		public String value;
	}
	
	protected String name;

	protected String path;
	
	/**
	 * getFiles hands out this list itself, so callers that change it change the entry.
	 */
	protected List<FileItem> files;
	
	protected List<KeyValue> headers;
	
	protected long size;
	
	protected long bytesDownloaded;

	public String getName() {
		return name;
	}
	
	public List<FileItem> getFiles() {
		return files;
	}
	
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	public String getPath() {
		return path;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}

	public abstract DownloadProvider getProvider();
}
