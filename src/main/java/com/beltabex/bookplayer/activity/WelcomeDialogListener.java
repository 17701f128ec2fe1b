/*
 * Handles the welcome dialog's OK button; it takes no action, so the click only dismisses the
 * dialog.
 */
package com.beltabex.bookplayer.activity;

import android.content.DialogInterface;

class WelcomeDialogListener implements DialogInterface.OnClickListener
{
	final WelcomeDialog dialog;
	
	WelcomeDialogListener(WelcomeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	}
}
