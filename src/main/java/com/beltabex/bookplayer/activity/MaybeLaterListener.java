/*
 * Handles the Maybe later button of the expiring-license dialog; it does nothing, so the dialog
 * closes and no purchase starts.
 */
package com.beltabex.bookplayer.activity;

import android.content.DialogInterface;

class MaybeLaterListener implements DialogInterface.OnClickListener
{
	final ExpiringLicenseDialog dialog;
	
	MaybeLaterListener(ExpiringLicenseDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Nothing
	}
}
