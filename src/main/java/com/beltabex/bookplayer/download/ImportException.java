/*
 * Checked exception for import failures, with or without a message.
 */
package com.beltabex.bookplayer.download;

public class ImportException extends Exception {
	public ImportException() {
		super();
	}
	
	public ImportException(String message) {
		super(message);
	}
}
