package com.beltabex.bookplayer.activity.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Simple broadcast listener which issues the warning if the import is waiting for the
 * device to be connected to Wi-Fi 
 */
class WifiWaitReceiver extends BroadcastReceiver{
	final DownloadActivity activity;

	WifiWaitReceiver(DownloadActivity activity){
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast only shows a dialog until the user checks its "don't show again" box.
		if( activity.preferences.showWifiDownloadWarning){
			WifiDownloadWarningDialog dialog = new WifiDownloadWarningDialog();
			dialog.show(activity.getFragmentManager(), "wifiDialog");
		}
	}
}
