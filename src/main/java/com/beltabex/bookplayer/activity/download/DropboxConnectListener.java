package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

class DropboxConnectListener implements DialogInterface.OnClickListener {
	final DownloadActivity activity;
	// Simple pattern to interact with the outer class
	// in response to dialog buttons actions
	DropboxConnectListener(DownloadActivity activity){
		this.activity = activity;
	}
	/**
	 * Any button of the connect dialog restarts the Dropbox login, since the button id is ignored.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dropboxFragment.connect2Dropbox();
	}
}
