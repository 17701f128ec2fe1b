/*
 * Handles the Buy now button of the expiring-license dialog by calling the host activity's
 * startPurchase, which either reports the license as owned or starts billing.
 */
package com.beltabex.bookplayer.activity;

import android.content.DialogInterface;

class BuyNowListener implements DialogInterface.OnClickListener
{
	final ExpiringLicenseDialog dialog;
	
	BuyNowListener(ExpiringLicenseDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		this.dialog.activity.startPurchase();
	}
}
