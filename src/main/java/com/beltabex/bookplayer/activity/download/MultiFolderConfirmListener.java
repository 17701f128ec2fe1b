/*
 * OnClick handler for the multi-folder warning's OK button; it imports the browser's current
 * folder through the activity's addBook.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

class MultiFolderConfirmListener implements DialogInterface.OnClickListener{
	final MultiFolderWarningDialog dialog;
	
	MultiFolderConfirmListener(MultiFolderWarningDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialog.activity.addBook(null);
	}
}
