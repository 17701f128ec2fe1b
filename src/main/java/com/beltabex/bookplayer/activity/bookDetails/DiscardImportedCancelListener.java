/*
 * Negative-button listener for DiscardImportedBookDialog; it does nothing, so nothing is deleted.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.content.DialogInterface;

class DiscardImportedCancelListener implements DialogInterface.OnClickListener {

	final DiscardImportedBookDialog dialog;
	
	DiscardImportedCancelListener (DiscardImportedBookDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		
	}

}
