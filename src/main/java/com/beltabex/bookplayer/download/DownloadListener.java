/*
 * Callback interface that receives a DownloadEntry once it is ready.
 */
package com.beltabex.bookplayer.download;

public interface DownloadListener {
	public void onEntryReady(DownloadEntry entry);
}
