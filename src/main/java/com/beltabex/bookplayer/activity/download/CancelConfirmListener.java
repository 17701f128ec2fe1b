/*
 * Confirms cancelling a queued import: when the dialog's positive button is pressed, it cancels
 * the import at the parent's current entry order and refreshes the download queue. Other buttons
 * leave the queue untouched.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

import com.beltabex.bookplayer.database.BookDatabase;

class CancelConfirmListener implements DialogInterface.OnClickListener {

	final DownloadDialogListener parent;
	final BookDatabase library;
	
	CancelConfirmListener(DownloadDialogListener parent, BookDatabase library) {
		this.parent = parent;
		this.library = library;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	if (which == DialogInterface.BUTTON_POSITIVE) {
    		library.cancelImport(parent.entry.getOrder());
    		parent.refreshDownloads();
    	}
    }
}
