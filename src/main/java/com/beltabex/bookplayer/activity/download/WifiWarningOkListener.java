/*
 * Handles the OK button of WifiDownloadWarningDialog, which AlertDialog dismisses on its own after
 * the click.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

class WifiWarningOkListener implements DialogInterface.OnClickListener {
	
	final WifiDownloadWarningDialog owner;

	WifiWarningOkListener(WifiDownloadWarningDialog owner) {
		this.owner = owner;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	
    }
}
