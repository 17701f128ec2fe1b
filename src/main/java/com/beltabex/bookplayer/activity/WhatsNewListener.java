/*
 * Handles the What's New dialog's confirm button; it takes no action, so the click only dismisses
 * the dialog.
 */
package com.beltabex.bookplayer.activity;

import android.content.DialogInterface;

class WhatsNewListener implements DialogInterface.OnClickListener
{
	final WhatsNewDialog dialog;
	
	WhatsNewListener(WhatsNewDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
	}
}
