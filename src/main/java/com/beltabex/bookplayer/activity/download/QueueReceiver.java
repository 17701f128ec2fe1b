/*
 * Relays each queue broadcast to the fragment, which reloads its items and redraws the list.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class QueueReceiver extends BroadcastReceiver{
	final QueueFragment fragment;
	
	QueueReceiver(QueueFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	this.fragment.refresh();	
	}
	
}
