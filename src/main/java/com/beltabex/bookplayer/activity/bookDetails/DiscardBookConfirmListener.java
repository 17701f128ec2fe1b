/*
 * Positive-button listener for DiscardBookDialog that calls discardBook on the dialog's activity.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.content.DialogInterface;

class DiscardBookConfirmListener implements DialogInterface.OnClickListener {

	final DiscardBookDialog dialog;
	
	DiscardBookConfirmListener (DiscardBookDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		this.dialog.activity.discardBook();
	}

}
