package com.beltabex.bookplayer.activity.download;

import com.beltabex.bookplayer.download.DownloadProvider;
import com.beltabex.bookplayer.download.ImportState;

/**
 * Value object holding all the relevant info to communicate to the user the state of a given
 * download process
 */
public class QueueItem{
	// Type of provider being used
	private DownloadProvider source;
	// Position the download was submitted
	private int order;
	// folder to be downloaded
	private String bookFolder;
	// Path of the book
	private String bookPath;
	// Current download state
	private ImportState state;
	// Total bytes for the download
	private long bytesTotal;
	// Bytes which have been downloaded so far
	private long bytesDownloaded;

	public String getBookFolder() {
		return bookFolder;
	}
	public String getBookPath() {
		return bookPath;
	}
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	public long getBytesTotal(){
		return bytesTotal;
	}
	public int getOrder(){
		return order;
	}

	public ImportState getState() {
		return state;
	}
	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
		// The folder is the last path segment, e.g. "/books/Dune" gives "Dune"; a path without a
		// slash is used whole. A null path throws.
		int folderNamePos = this.bookPath.lastIndexOf('/');
		this.bookFolder = this.bookPath.substring(folderNamePos + 1);
	}
	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}
	public void setBytesTotal(long bytesTotal){
		this.bytesTotal = bytesTotal;
	}
	public void setOrder(int order){
		this.order = order;
	}
	public void setSource(DownloadProvider source) {
		this.source = source;
	}
	public void setState(ImportState state) {
		this.state = state;
	}
	@Override
	public String toString() {
		return "QueueItem [source=" + source + ", bookFolder=" + bookFolder + ", bookPath=" + bookPath + ", state=" + state
				+ ", bytesTotal=" + bytesTotal + ", bytesDownloaded=" + bytesDownloaded + "]";
	}

}
