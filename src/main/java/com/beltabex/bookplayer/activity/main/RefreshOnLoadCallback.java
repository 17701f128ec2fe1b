/*
 * Refreshes the now-playing view when the wait reports true; a false result leaves the view as it
 * is.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.WaitListener;

class RefreshOnLoadCallback implements WaitListener {

	final NowPlayingFragment fragment;

	RefreshOnLoadCallback(NowPlayingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onWaitFinished(Boolean cond) {
		if (cond)
			fragment.refreshPlayingView();
	}
}
