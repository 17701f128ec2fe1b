/*
 * Drives the sleep timer with Robolectric. Each test first starts a book playing through AppRun,
 * then sets the timer either by clicking through its dialog (opened from the toolbar menu) or by
 * calling the pipeline's SleepTimer directly. It then advances the main looper past the timer's
 * delay and checks that playback paused, the toast showed and the bell sound played. The helpers
 * find the dialog fragment by its "timer" tag, read the resource id of the toolbar menu icon, and
 * choose a stop minute at least ten seconds away so one wait cannot span two minute changes.
 * delayRunsAcrossMidnight swaps the default time zone and restores it in a finally block.
 */
package com.beltabex.bookplayer.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The sleep timer: set in its dialog from the Playing tab's menu, it pauses playback at the chosen time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SleepTimerTest.BellPool.class)
public class SleepTimerTest {

    /** Keeps the sound pools the app loads a sound into, so a test can see what they played. */
    @Implements(SoundPool.class)
    public static class BellPool extends ShadowSoundPool {
        /**
         * Static because Robolectric makes one shadow per SoundPool instance; the tests read only
         * the last entry, the pool that most recently loaded a sound.
         */
        static final List<BellPool> pools = new ArrayList<>();

        /**
         * Records the pool and then delegates, so ShadowSoundPool's own bookkeeping behind
         * wasResourcePlayed still runs and the sound id it returns is passed on unchanged.
         */
        @Implementation
        protected int load(Context context, int resId, int priority) {
            pools.add(this);
            return super.load(context, resId, priority);
        }
    }

    @Before
    public void newInstall() throws Exception {
        // Runs both before and after each test, so a test neither inherits nor leaves behind the
        // state that Device.newProcess resets.
        Device.newProcess();
    }

    @After
    public void leaveNoSingletons() throws Exception {
        Device.newProcess();
    }

    @Test
    public void timerSetInDialogPausesPlaybackAndRings() throws Exception {
        // false means the activity is launched first, without starting the player service ahead of
        // it.
        BookPlayerActivity activity = AppRun.playingBook(false).get();
        PipelineThread.SleepTimer timer = PipelineThread.getInstance().getSleepTimer();

        // While the timer is off, timerRegion is hidden.
        View dialog = openTimerDialog(activity);
        assertEquals(View.GONE, dialog.findViewById(R.id.timerRegion).getVisibility());
        String clock = ((TextView) dialog.findViewById(R.id.currentTime)).getText().toString();
        // The dialog may have formatted its clock in the minute before now() runs, so either the
        // current or the previous minute is accepted.
        assertTrue(clock.equals(now(0)) || clock.equals(now(-60000)));
        // An open dialog registers a receiver for the per-minute ACTION_TIME_TICK broadcast;
        // reopenedDialogShowsTheRunningTimer checks that the receiver is gone after the dialog
        // closes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));

        CheckBox sound = (CheckBox) dialog.findViewById(R.id.playSound);
        // The box starts checked, and each click writes playTimerSound at once, so two clicks
        // leave it true for the bell check at the end.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(AppPreferences.getInstance(null).playTimerSound);
        sound.performClick();
        assertTrue(AppPreferences.getInstance(null).playTimerSound);

        // Switching on starts the timer with a 0 h 15 min interval and swaps the toolbar icon;
        // drain lets the posted work finish before the checks.
        dialog.findViewById(R.id.timerSwitch).performClick();
        AppRun.drain();
        assertTrue(timer.isRunning());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.timerRegion).getVisibility());
        assertEquals(activity.getString(R.string.timer_interval_fmt, 0, 15), text(dialog, R.id.timeInterval));
        assertEquals(R.drawable.ic_timer_on, timerIcon(activity));

        // the picker moves the stop to the next minute
        Calendar stop = nextMinute();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(stop.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(stop.get(Calendar.MINUTE));
        assertEquals(stop.get(Calendar.MINUTE), timer.getMinute());
        assertEquals(activity.getString(R.string.timer_interval_fmt, 0, 1), text(dialog, R.id.timeInterval));
        assertTrue(timer.getDelayMillis() <= 60000);

        // idleFor advances the main looper's clock by the delay plus one second of margin so the
        // pause fires; until then waits for the player to report that it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer.getDelayMillis() + 1000));
        AppRun.until(() -> !activity.playerService.service.player.playing);
        AppRun.drain();
        assertFalse(activity.playerService.service.player.playing);
        assertFalse(timer.isRunning());
        assertEquals(activity.getString(R.string.timer_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(BellPool.pools.get(BellPool.pools.size() - 1).wasResourcePlayed(R.raw.kitchen_timer_bell_ring));
        assertEquals(R.drawable.ic_timer_off, timerIcon(activity));
    }

    @Test
    public void reopenedDialogShowsTheRunningTimer() throws Exception {
        BookPlayerActivity activity = AppRun.playingBook(false).get();
        PipelineThread.SleepTimer timer = PipelineThread.getInstance().getSleepTimer();
        View dialog = openTimerDialog(activity);
        dialog.findViewById(R.id.timerSwitch).performClick();
        AppRun.drain();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        // Two hours ahead with wrap-around, e.g. 22 → 0, so the reopened dialog is checked against
        // a value it would not show by default.
        int hour = (picker.getCurrentHour() + 2) % 24;
        picker.setCurrentHour(hour);
        // The negative button closes the dialog but leaves the timer running; only the tick
        // receiver goes away.
        closeTimerDialog(activity);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));

        // The reopened dialog takes its switch, region and picker state from the running timer.
        dialog = openTimerDialog(activity);
        Switch timerSwitch = (Switch) dialog.findViewById(R.id.timerSwitch);
        picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        assertTrue(timerSwitch.isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.timerRegion).getVisibility());
        assertEquals(hour, (int) picker.getCurrentHour());
        assertEquals(hour, timer.getHour());

        timerSwitch.performClick();
        AppRun.drain();
        assertFalse(timer.isRunning());
        assertEquals(View.GONE, dialog.findViewById(R.id.timerRegion).getVisibility());
        assertEquals(R.drawable.ic_timer_off, timerIcon(activity));
        closeTimerDialog(activity);
    }

    /** The system restarted the player service before the app's screen: the pipeline came first. */
    @Test
    public void bellRingsWhenTheServiceStartedFirst() throws Exception {
        // true starts LocalBookPlayerService before the activity, so the pipeline exists before
        // the screen does.
        BookPlayerActivity activity = AppRun.playingBook(true).get();
        PipelineThread.SleepTimer timer = PipelineThread.getInstance().getSleepTimer();
        Calendar stop = nextMinute();
        // Scheduled directly on the timer, without the dialog.
        timer.scheduleAt(stop.get(Calendar.HOUR_OF_DAY), stop.get(Calendar.MINUTE));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer.getDelayMillis() + 1000));
        AppRun.until(() -> !activity.playerService.service.player.playing);
        AppRun.drain();
        assertFalse(activity.playerService.service.player.playing);
        assertTrue(BellPool.pools.get(BellPool.pools.size() - 1).wasResourcePlayed(R.raw.kitchen_timer_bell_ring));
    }

    /** Local time is made 23:50 by the default time zone, so the stop falls after midnight. */
    @Test
    public void delayRunsAcrossMidnight() throws Exception {
        Device.install();
        Device.launch();
        PipelineThread.SleepTimer timer = PipelineThread.getInstance().getSleepTimer();
        TimeZone saved = TimeZone.getDefault();
        try {
            // Called only for its wait, so the UTC and local reads below fall within one minute
            // and the computed offset stays valid.
            nextMinute();
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int utcMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
            // The offset makes local time 23:50. For example, at 14:05 UTC utcMinutes is 845, the
            // offset is 1430 − 845 = 585 min, and 14:05 plus 9 h 45 is 23:50.
            TimeZone.setDefault(new SimpleTimeZone((23 * 60 + 50 - utcMinutes) * 60000, "Test"));
            // The delays count from now rather than from the start of the minute, so the seconds
            // already past are subtracted below.
            int second = Calendar.getInstance().get(Calendar.SECOND);

            // 23:50 plus 20 minutes is 00:10 the next day; the delay is 1200 s less the elapsed
            // seconds, checked within 1.5 s.
            long delay = timer.scheduleInMinutes(20);
            assertEquals(0, timer.getHour());
            assertEquals(10, timer.getMinute());
            assertEquals((20 * 60 - second) * 1000L, delay, 1500);

            timer.scheduleAt(23, 49); // a minute ago: tomorrow
            // 23:49 has already passed, so the stop is the next day: 86 400 − 60 − s seconds away.
            assertEquals((24 * 3600 - 60 - second) * 1000L, timer.getDelayMillis(), 1500);
            // Switched off so the day-long schedule does not stay running.
            timer.setRunning(false);
        } finally {
            // Restored in finally so a failed assertion cannot leave the test zone in place for
            // other tests.
            TimeZone.setDefault(saved);
        }
    }

    // --- helpers: the clock, the timer dialog and the action bar's menu

    /** The clock's next minute, at least ten seconds away (the test waits while it is nearer). */
    static Calendar nextMinute() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50)
            Thread.sleep(500);
        Calendar stop = Calendar.getInstance();
        // Calendar.add rolls the hour and the day over, e.g. 23:59 becomes 00:00 of the next day.
        stop.add(Calendar.MINUTE, 1);
        return stop;
    }

    static View openTimerDialog(BookPlayerActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.timer);
        // drain lets the dialog fragment show before it is looked up by its "timer" tag.
        AppRun.drain();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timer")).getDialog()
                .getWindow().getDecorView();
    }

    static void closeTimerDialog(BookPlayerActivity activity) throws Exception {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("timer");
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.drain();
        // The negative button must dismiss the fragment, not just hide its dialog.
        assertFalse(fragment.isAdded());
    }

    static int timerIcon(BookPlayerActivity activity) {
        // getCreatedFromResId gives the drawable resource the menu icon was loaded from, which the
        // tests compare with ic_timer_on and ic_timer_off.
        return shadowOf(toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.timer).getIcon())
                .getCreatedFromResId();
    }

    static Toolbar toolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        // Depth-first search through the children; returns the first Toolbar found, or null if
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String now(long offset) {
        // Uses the app context's time format, so the 12- or 24-hour style matches the dialog's
        // clock; offset is in ms.
        return android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication())
                .format(System.currentTimeMillis() + offset);
    }
}
