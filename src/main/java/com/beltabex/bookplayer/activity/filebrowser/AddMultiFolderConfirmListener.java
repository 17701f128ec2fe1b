/*
 * Positive-button listener for AddMultiFolderDialog: confirming adds the current folder as a book
 * through the attached FileBrowserActivity.
 */
package com.beltabex.bookplayer.activity.filebrowser;

import android.content.DialogInterface;

class AddMultiFolderConfirmListener implements DialogInterface.OnClickListener {

	final AddMultiFolderDialog dialog;
	
	AddMultiFolderConfirmListener(AddMultiFolderDialog dialog) {
		this.dialog = dialog;
	}
	
    @Override
	public void onClick(DialogInterface dialogInterface, int which) {
    	// Passes null for the View because addBook reads the activity's currentPath, not its
    	// argument.
    	dialog.activity.addBook(null);
    }
}
