/*
 * Negative-button listener for AddMultiFolderDialog: pressing cancel lets AlertDialog dismiss the
 * dialog, and no book is added.
 */
package com.beltabex.bookplayer.activity.filebrowser;

import android.content.DialogInterface;

class AddMultiFolderCancelListener implements DialogInterface.OnClickListener {

	final AddMultiFolderDialog dialog;
	
	AddMultiFolderCancelListener(AddMultiFolderDialog dialog) {
		this.dialog = dialog;
	}
	
    @Override
	public void onClick(DialogInterface dialogInterface, int which) {
    	
    }
}
