/*
 * Runnable posted to the UI thread by the pipeline handler whenever the rounded playback second
 * changes, telling the activity to refresh its now-playing view.
 */
package com.beltabex.bookplayer.pipeline;

import com.beltabex.bookplayer.activity.main.BookPlayerActivity;

class RefreshUiRunnable implements Runnable
{
	final PipelineThread.PipelineHandler handler;
	final BookPlayerActivity activity;

	RefreshUiRunnable(PipelineThread.PipelineHandler handler, BookPlayerActivity activity)
	{
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.refreshNowPlaying();
	}
}
