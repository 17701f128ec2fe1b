/*
 * Runs on the service's handler when the sleep timer elapses: if playback is being timed, it
 * pauses, rings the bell and shows a toast.
 */
package com.beltabex.bookplayer.pipeline;

import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.playback.PlaybackController;

class TimerFinishedTask implements Runnable
{
	final PipelineThread.PipelineHandler handler;
	final PlaybackController playback;
	final PipelineThread pipeline;

	TimerFinishedTask(PipelineThread.PipelineHandler handler, PlaybackController playback, PipelineThread pipeline)
	{
		this.handler = handler;
		this.playback = playback;
		this.pipeline = pipeline;
	}

	@Override
	public void run()
	{
		if (playback != null && handler.timing)
		{
			playback.pause();
			pipeline.sleepTimer.playTimerBell();
			if (pipeline.activity != null)
			{
				Toast.makeText(pipeline.activity, R.string.timer_toast, Toast.LENGTH_SHORT).show();
			}
		}
		// Sent in every case so the pipeline stops timing and updates the play icon; the options
		// menu is then redrawn.
		handler.sendMessage(handler.obtainMessage(10));
		if (pipeline.activity != null)
		{
			pipeline.activity.invalidateOptionsMenu();
		}
	}
}
