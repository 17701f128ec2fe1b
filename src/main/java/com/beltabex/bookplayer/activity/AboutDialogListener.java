/*
 * Handles the About dialog's OK button; it takes no action, so the click only dismisses the
 * dialog.
 */
package com.beltabex.bookplayer.activity;

import android.content.DialogInterface;

class AboutDialogListener implements DialogInterface.OnClickListener
{
	final AboutDialog dialog;
	
	AboutDialogListener(AboutDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	}
}
