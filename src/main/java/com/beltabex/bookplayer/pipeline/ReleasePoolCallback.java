/*
 * Delay callback that releases the SoundPool created to ring the timer bell once its delay has
 * passed.
 */
package com.beltabex.bookplayer.pipeline;

import android.media.SoundPool;

import com.beltabex.bookplayer.task.DelayListener;

class ReleasePoolCallback implements DelayListener
{
	final PipelineThread.SleepTimer timer;
	final SoundPool pool;

	ReleasePoolCallback(PipelineThread.SleepTimer timer, SoundPool pool)
	{
		this.timer = timer;
		this.pool = pool;
	}

	@Override
	public void onDelayFinished(Boolean param)
	{
		pool.release();
	}
}
