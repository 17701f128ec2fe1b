package com.beltabex.bookplayer.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltabex.bookplayer.download.service.DownloadService;
import com.beltabex.bookplayer.util.AppPreferences;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	/**
	 * <p>handle the signal indicating that the Internet is 'up'</p>
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		AppPreferences prefs = AppPreferences.getInstance(context);

		// between Wi-Fi and mobile connections, have a flag that user has set mobile downloads.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With no active network the receiver stays enabled and waits for the next change.
		if (info != null) {
			// only download the next item in the queue if we are on wifi or if we have the mobile download on in preferences
			if (info.getType() == ConnectivityManager.TYPE_WIFI || prefs.mobileBookDownload) {
				DownloadService.startWithAttempt(context, 0);
				
				// disable this broadcast listener until we need it again
				ComponentName receiverName = new ComponentName(context.getApplicationContext(), NetworkChangeReceiver.class);
				PackageManager pm = context.getPackageManager();
				pm.setComponentEnabledSetting(receiverName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		
	}
}
