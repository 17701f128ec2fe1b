/*
 * Mutable record for one queued import: its provider, token, source and target paths, state,
 * optional book id and item array. The aggregate methods walk importItems, so that array must be
 * set before they are called. completeIfFinished is the only method here that changes state by
 * itself.
 */
package com.beltabex.bookplayer.download;

import java.util.Arrays;

public class ImportRecord {
	private int importId;
	private DownloadProvider source;
	private String sourceAuthToken;
	private String sourcePath;
	private String targetPath;
	private ImportState state;
	/**
	 * Boxed so that it can be null, which means no book is attached.
	 */
	private Integer bookId;
	private ImportItem[] importItems;
	
	public Integer getBookId() {
		return bookId;
	}
	public int getImportId() {
		return importId;
	}
	public ImportItem[] getImportItems() {
		return importItems;
	}
	public DownloadProvider getSource() {
		return source;
	}
	public String getSourceAuthToken() {
		return sourceAuthToken;
	}
	public String getSourcePath() {
		return sourcePath;
	}
	public ImportState getState() {
		return state;
	}
	public String getTargetPath() {
		return targetPath;
	}
	public void setBookId(Integer bookId) {
		this.bookId = bookId;
	}
	public void setImportId(int importId) {
		this.importId = importId;
	}
	public void setImportItems(ImportItem[] importItems) {
		this.importItems = importItems;
	}
	public void setSource(DownloadProvider source) {
		this.source = source;
	}
	public void setSourceAuthToken(String sourceAuthToken) {
		this.sourceAuthToken = sourceAuthToken;
	}
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}
	public void setState(ImportState state) {
		this.state = state;
	}
	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	/**
	 * Returns the text after the last '/': "/books/a.mp3" gives "a.mp3". A path with no '/' gives
	 * lastIndexOf -1, +1 = 0, so the whole string comes back.
	 */
	public String getSourceFileName() {
		return sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
	}

	/**
	 * Sums declared sizes in a long; for example, items of 100 and 80 bytes give 180.
	 */
	public long getTotalSize() {
		long size = 0;
		for (ImportItem item : importItems) {
			size += item.getFileSize();
		}
		return size;
	}

	public long getTotalDownloaded() {
		long totalDownloaded = 0;
		for (ImportItem item : importItems) {
			totalDownloaded += item.getBytesDownloaded();
		}
		return totalDownloaded;
	}

	@Override
	public String toString() {
		return "ImportRecord [importId=" + importId + ", source=" + source
				+ ", sourceAuthToken=" + sourceAuthToken + ", sourcePath="
				+ sourcePath + ", targetPath=" + targetPath + ", state="
				+ state + ", bookId=" + bookId + ", importItems="
				+ Arrays.toString(importItems) + "]";
	}

	/**
	 * Returns true only when this call moves the record into COMPLETED. A record already COMPLETED
	 * returns false. An empty item array completes immediately.
	 */
	public boolean completeIfFinished() {
		boolean isCompleted = false;
		if (state != ImportState.COMPLETED) {
			isCompleted = true;
			for (ImportItem item : importItems) {
					// Uses inequality rather than less-than, so an item reporting more bytes than
					// its size also blocks completion. For example, 100/100 plus 50/80 leaves the
					// state unchanged.
					if (item.getBytesDownloaded() != item.getFileSize()) {
					isCompleted = false;
					break;
				}
			}
		}
		if (isCompleted) {
			state = ImportState.COMPLETED;
		}
		return isCompleted;
	}
}
