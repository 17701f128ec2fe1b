/*
 * Checked exception for download failures, with an optional underlying cause.
 */
package com.beltabex.bookplayer.download;

public class DownloadException extends Exception {
	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
