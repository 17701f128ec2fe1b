/*
 * Positive-button listener for DiscardImportedBookDialog that calls discardImportedBook on the
 * dialog's activity.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.content.DialogInterface;

class DiscardImportedConfirmListener implements DialogInterface.OnClickListener {

	final DiscardImportedBookDialog dialog;
	
	DiscardImportedConfirmListener (DiscardImportedBookDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		this.dialog.activity.discardImportedBook();
	}

}
