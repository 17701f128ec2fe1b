/*
 * Runs one background looper thread whose handler drives playback timing, license checks and the
 * sleep timer through numbered messages: 11 starts timing, 10 stops it, 100 sets the seek limit,
 * 1000 is a self-rescheduling tick, 200 checks the license and 400 ends the sleep timer. Work for
 * the activity's UI thread and the service's handler is posted to them as small Runnables, and
 * either the activity or the service may be null.
 */
package com.beltabex.bookplayer.pipeline;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.licensing.InstallDateVerifier;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.playback.PlaybackController;
import com.beltabex.bookplayer.service.LocalBookPlayerService;
import com.beltabex.bookplayer.task.DelayTask;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class PipelineThread extends Thread
{
	private static PipelineThread instance;
	/**
	 * Set on the looper thread in run() and read from other threads in getHandler(), hence
	 * volatile.
	 */
	private volatile PipelineHandler handler;

	private LocalBookPlayerService service;
	BookPlayerActivity activity;
	LicenseManager license;
	SleepTimer sleepTimer = new SleepTimer();

	private final AppPreferences prefs = AppPreferences.getInstance(null);

	/**
	 * Lazily creates and starts the single pipeline thread. Callers use it from more than one
	 * thread, so it is synchronized and only one thread is ever started.
	 */
	public static synchronized PipelineThread getInstance()
	{
		if (instance == null)
		{
			instance = new PipelineThread();
			instance.start();
		}
		return instance;
	}

	private PipelineThread()
	{

	}

	public SleepTimer getSleepTimer()
	{
		return sleepTimer;
	}

	public LocalBookPlayerService getService()
	{
		return service;
	}

	/**
	 * Waits in 20 ms steps until run() has created the handler, since start() returns before the
	 * new thread gets there; an interrupt is logged and the wait goes on.
	 */
	public Handler getHandler()
	{
		while(handler == null)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ex)
			{
				Log.e("Pipeline", "Sleep interrupted", ex);
			}
		}
		return handler;
	}

	@Override
	public void run()
	{
		try
		{
			// prepare() must come before the handler is built so that the handler binds to this
			// thread's looper.
			Looper.prepare();
			handler = new PipelineHandler(this);
			Looper.loop();
		}
		catch(Throwable ex)
		{
			Log.e("Pipeline", "halted due to an error", ex);
		}
	}

	public void setActivity(BookPlayerActivity activity)
	{
		this.activity = activity;
	}

	public void setService(LocalBookPlayerService service)
	{
		this.service = service;
	}

	static class PipelineHandler extends Handler
	{
		WeakReference<PipelineThread> ownerRef;
		private Date startTime;
		private Date currentTime;
		private int startPosition;
		/**
		 * Seek limit from message 100; positions are clamped to it and ticking stops once it is
		 * reached.
		 */
		private int playbackOffset;
		/**
		 * Starting at -1 makes the first tick always refresh and save.
		 */
		private int lastSeconds = -1;
		boolean timing;

		public PipelineHandler(PipelineThread owner)
		{
			ownerRef = new WeakReference<PipelineThread>(owner);
		}

		/**
		 * Clamps the position to the seek limit, then refreshes the activity and saves the
		 * position only when the rounded second changes, so 200 ms ticks write about once a
		 * second.
		 */
		private void updateDisplay()
		{
			PlaybackController playback = ownerRef.get().service.player;

			if (playback.book.position > playbackOffset)
			{
				playback.book.position = playbackOffset;
			}

			// Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
			int newSeconds = (playback.book.position + 500) / 1000;
			if (newSeconds != lastSeconds)
			{
				BookPlayerActivity activity = ownerRef.get().activity;
				lastSeconds = newSeconds;

				if (activity != null && activity.isPlayingShown())
				{
					activity.runOnUiThread(new RefreshUiRunnable(this, activity));
				}

				BookDatabase.getInstance(activity).updatePlaybackPosition(playback.book.id, playback.book.position, playback.book.furthestPosition, currentTime);
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			PlaybackController playback = null;
			PipelineThread pipeline = ownerRef.get();

			if (pipeline == null)
			{
				return;
			}

			if (pipeline.license == null)
			{
				pipeline.license = LicenseManager.getInstance(null);
			}

			// the license timer message needs no playback controller; without a service there is none
			if (msg.what != 200 && pipeline.service != null)
			{
				playback = pipeline.service.player;
			}

			// Cases 11, 10, 100 and 1000 use playback, so they expect a service to have been set.
			switch(msg.what)
			{
			// arg1 is the start position in ms and obj the Date of the start; sending 1000 at once
			// begins the tick loop.
			case 11: // start timing from the given position
				playback.book.setPosition(msg.arg1);
				startPosition = msg.arg1;
				startTime = (Date) msg.obj;
				timing = true;
				notifyPlaybackState(timing);
				sendMessage(obtainMessage(1000));
				playback.updatePlaybackState(true);
				break;
			case 10: // stop timing
				timing = false;
				notifyPlaybackState(timing);
				playback.updatePlaybackState(false);
				break;
			case 100: // set the seek limit
				playbackOffset = msg.arg1;
				playback.updateRemoteMetadata();
				break;
			case 1000: // periodic position update
				// With an expired license the tick pauses and returns without rescheduling, which
				// ends the loop.
				if (pipeline.license.expired && !LicenseManager.enabled)
				{
					playback.pause();
					BaseActivity appActivity = pipeline.activity;
					if (appActivity != null)
					{
						appActivity.runOnUiThread(new LicenseExpiredToast(this, appActivity, pipeline));
					}
					return;
				}
				BookPlayerActivity activity = pipeline.activity;
				if ((activity == null || !activity.libraryLoading) && timing)
				{
					currentTime = new Date();
					// Example: started at 60000 ms, 2500 ms ago, gives position 62500.
					playback.book.position = startPosition + (int) (currentTime.getTime() - startTime.getTime());
					updateDisplay();
				}
				// Reaching the seek limit, library loading or stopped timing ends the loop until
				// another 1000 is sent, as message 11 does.
				if ((activity == null || !activity.libraryLoading) && timing && playback.book.position < playbackOffset)
				{
					sendMessageDelayed(obtainMessage(1000), 200);
				}
				break;
			case 200: // license verification
				if (!pipeline.license.isVerified() && !pipeline.license.isLicensed())
				{
					// With a network the install date is checked on a new thread; without one the
					// check is retried after 1200000 ms, that is 20 minutes.
					if (pipeline.license.isNetworkConnected())
					{
						new InstallDateVerifier(pipeline.license).start();
					}
					else
					{
						// no connection yet, retry later
						sendMessageDelayed(obtainMessage(200), 1200000L);
					}
				}
				break;
			case 400: // sleep timer elapsed
				// obj holds the startedAt of the scheduling call; a mismatch or a stopped timer
				// marks this message as stale, and it is ignored.
				long startedAt = (Long) msg.obj;
				if (pipeline.sleepTimer.running && startedAt == pipeline.sleepTimer.startedAt)
				{
					if (pipeline.service != null)
					{
						pipeline.service.handler.post(new TimerFinishedTask(this, playback, pipeline));
					}
					pipeline.sleepTimer.setRunning(false);
				}
				break;
			}
		}

		void notifyPlaybackState(boolean playing)
		{
			PipelineThread pipeline = ownerRef.get();
			BookPlayerActivity activity = pipeline.activity;
			if (activity != null)
			{
				activity.runOnUiThread(new SetActivityFlagTask(this, activity, playing));
			}
			LocalBookPlayerService service = pipeline.service;
			if (service != null && service.isForeground)
			{
				service.handler.post(new ServiceStartTask(this, service));
			}
		}
	}

	/**
	 * Sleep timer aimed at a clock time; startedAt tags each scheduling so only the latest pending
	 * 400 message can stop playback.
	 */
	public class SleepTimer
	{
		private int hour;
		private int minute;
		private boolean running;
		private long dayLengthMillis = 86400000L; // 24h
		private long startedAt;
		public boolean isRunning()
		{
			return running;
		}
		public int getHour()
		{
			return hour;
		}
		public int getMinute()
		{
			return minute;
		}
		public synchronized void setRunning(boolean running)
		{
			this.running = running;
		}
		public long scheduleInMinutes(int minutesFromNow)
		{
			Calendar now = Calendar.getInstance();
			int nowInMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			// Wraps past midnight: 23:50 plus 20 minutes gives 1450 % 1440 = 10, that is 0:10; the
			// seconds of now are dropped.
			int targetMinute = (nowInMinutes + minutesFromNow) % 1440;
			return scheduleAt(targetMinute / 60, targetMinute % 60);
		}
		/**
		 * Earlier pending 400 messages stay queued but are ignored once startedAt changes; the
		 * pipeline handler must already exist.
		 */
		public synchronized long scheduleAt(int hour, int minute)
		{
			this.hour = hour;
			this.minute = minute;
			startedAt = System.currentTimeMillis();

			Message message = handler.obtainMessage(400, this.hour, this.minute);
			message.obj = startedAt;
			long delay = getDelayMillis();
			handler.sendMessageDelayed(message, delay);

			running = true;
			return delay;
		}

		public long getDelayMillis()
		{
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, hour);
			today.set(Calendar.MINUTE, minute);
			today.set(Calendar.SECOND, 0);
			// Adding a day before the modulo rolls past times over to tomorrow: at 23:00 a target
			// of 01:00 gives -22 h + 24 h = 2 h.
			return (today.getTimeInMillis() - System.currentTimeMillis() + dayLengthMillis) % dayLengthMillis;
		}

		/**
		 * Rings only when the preference is on and a service is set; SoundPool loads
		 * asynchronously, so playing and releasing are left to two delayed callbacks.
		 */
		public void playTimerBell()
		{
			LocalBookPlayerService service = PipelineThread.this.service;
			if (AppPreferences.getInstance(null).playTimerSound && service != null)
			{
				SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				int sound = sp.load(service, R.raw.kitchen_timer_bell_ring, 1);
				new DelayTask(new PlayBellCallback(this, sp, sound)).execute(Integer.valueOf(200));
				new DelayTask(new ReleasePoolCallback(this, sp)).execute(Integer.valueOf(3000));
			}
		}
	}

}
