/*
 * Delay callback that plays the bell sound once at full volume on both channels, with priority 1,
 * no loop and normal rate; the flag passed to it is not consulted.
 */
package com.beltabex.bookplayer.pipeline;

import android.media.SoundPool;

import com.beltabex.bookplayer.task.DelayListener;

class PlayBellCallback implements DelayListener
{
	final PipelineThread.SleepTimer timer;
	final SoundPool pool;
	final int soundId;

	PlayBellCallback(PipelineThread.SleepTimer timer, SoundPool pool, int soundId)
	{
		this.timer = timer;
		this.pool = pool;
		this.soundId = soundId;
	}

	@Override
	public void onDelayFinished(Boolean loaded)
	{
		pool.play(soundId, 1f, 1f, 1, 0, 1.0f);
	}
}
