/*
 * Runnable run on the UI thread that sets the player bar's play icon to the playing state the
 * pipeline handler captured when timing started or stopped.
 */
package com.beltabex.bookplayer.pipeline;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;

class SetActivityFlagTask implements Runnable
{
	final PipelineThread.PipelineHandler handler;
	final BookPlayerActivity activity;
	final boolean playing;

	SetActivityFlagTask(PipelineThread.PipelineHandler handler, BookPlayerActivity activity, boolean playing)
	{
		this.handler = handler;
		this.activity = activity;
		this.playing = playing;
	}

	@Override
	public void run()
	{
		activity.playerBarFragment.setPlayIcon(playing);

	}
}
