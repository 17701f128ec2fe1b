/*
 * OnClick handler for the multi-folder warning's Cancel button; it takes no action beyond the
 * dialog's own dismissal.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

class MultiFolderCancelListener implements DialogInterface.OnClickListener{
	final MultiFolderWarningDialog dialog;

	MultiFolderCancelListener(MultiFolderWarningDialog  dialog){
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {}
}
