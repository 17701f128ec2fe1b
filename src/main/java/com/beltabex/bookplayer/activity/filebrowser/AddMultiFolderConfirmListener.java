package com.beltabex.bookplayer.activity.filebrowser;

import android.content.DialogInterface;

/**
 * Confirming adds the book through the same path as the single-folder button.
 */
class AddMultiFolderConfirmListener implements DialogInterface.OnClickListener {

	final AddMultiFolderDialog dialog;
	
	AddMultiFolderConfirmListener(AddMultiFolderDialog dialog) {
		this.dialog = dialog;
	}
	
    @Override
	public void onClick(DialogInterface dialog1, int arg1) {
    	dialog.activity.addBook(null);
    }
}
