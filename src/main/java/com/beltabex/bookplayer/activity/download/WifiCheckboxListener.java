/*
 * Keeps the Wi-Fi download warning preference in step with the dialog's checkbox and saves it on
 * every toggle.
 */
package com.beltabex.bookplayer.activity.download;

import android.widget.CompoundButton;

import com.beltabex.bookplayer.util.AppPreferences;

class WifiCheckboxListener implements CompoundButton.OnCheckedChangeListener {

	final WifiDownloadWarningDialog owner;
	final AppPreferences prefs;
	
	WifiCheckboxListener(WifiDownloadWarningDialog owner,
				AppPreferences prefs) {
		this.owner = owner;
		this.prefs = prefs;
	}
	
	@Override
	public void onCheckedChanged (CompoundButton button, boolean checked) {
		// A checked box means the warning should not show, so the flag is stored inverted:
		// checking sets showWifiDownloadWarning to false.
		prefs.showWifiDownloadWarning = !checked;
		prefs.save();
	}
}
