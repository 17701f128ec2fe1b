/*
 * Negative-button listener for DiscardBookDialog; it does nothing, and the dialog simply closes.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.content.DialogInterface;

class DiscardBookCancelListener implements DialogInterface.OnClickListener {

	final DiscardBookDialog dialog;
	
	DiscardBookCancelListener (DiscardBookDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override public void onClick(DialogInterface dialog, int which) {
		
	}

}
