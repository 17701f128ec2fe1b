/*
 * Mutable record for one file or directory within an import. It holds the item's id, path,
 * expected size, bytes received so far and revision. ImportRecord sums and compares these sizes to
 * measure progress and to detect completion.
 */
package com.beltabex.bookplayer.download;

/**
 * Individual item of a download queue import.
 *
 */
public class ImportItem {
	private long id;
	private String filePath;
	private long fileSize;
	/**
	 * Compared for exact equality with fileSize by ImportRecord.completeIfFinished, so the item
	 * counts as done only when the two match.
	 */
	private long bytesDownloaded;
	/**
	 * Has a setter but no getter, so it is only visible through toString.
	 */
	private boolean directory;
	private String revision;

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	public String getFilePath() {
		return filePath;
	}
	public long getFileSize() {
		return fileSize;
	}
	public long getId() {
		return id;
	}
	public String getRevision() {
		return revision;
	}
	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setFileSize(long size) {
		this.fileSize = size;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setRevision(String revision) {
		this.revision = revision;
	}
	@Override
	public String toString() {
		return "ImportItemRecord [importItemId=" + id + ", filePath=" + filePath
				+ ", isDirectory=" + directory + ", fileSize=" + fileSize
				+ ", revision=" + revision + ", bytesDownloaded="
				+ bytesDownloaded + "]";
	}
}
