/*
 * Drives the playback service through the routes Android uses while the activity is not in front:
 * the foreground notification's PendingIntents, media-button key events sent to the registered
 * receiver, the audio-becoming-noisy broadcast, audio-focus callbacks and call-state changes. Each
 * test begins in playing(), which installs and launches a two-track book and presses the toggle.
 * Clocks, pumping and position checks come from LibraryPlaybackTest's static helpers. Because near
 * measures its upper bound from clickedAt, each step resets clickedAt just before the action whose
 * resulting position is checked.
 */
package com.beltabex.bookplayer.playback;

import static com.beltabex.bookplayer.playback.LibraryPlaybackTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.breceiver.BPBroadcastReceiver;
import com.beltabex.bookplayer.service.LocalBookPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Playback driven as Android delivers it while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // LibraryPlaybackTest is not a superclass, so its @Before would not run here. Calling it
        // gives this test a new process and resets the static wall0 / virt0 bases that sync and
        // play measure from.
        new LibraryPlaybackTest().newProcess();
    }

    /** The app started on a 40 s book of two tracks, playing. */
    ActivityController<BookPlayerActivity> playing() throws Exception {
        Device.install();
        // Two 20000 ms tracks, so the book is 40 s long and the second track starts at 20000.
        db().setCurrentBook(book("Alpha", "Ann", 20000, 20000));
        ActivityController<BookPlayerActivity> c = launchLoaded();
        // Button index 2 under buttonsParent is the play/pause toggle.
        click(c.get(), 2);
        assertTrue(c.get().playerService.service.player.playing);
        return c;
    }

    /**
     * The service started itself in onBind (startService), so Android keeps it running after the
     * activity unbinds. Robolectric's bound services know no started state: a binding held here
     * stands in for it, and started intents are handed to onStartCommand as the system does.
     */
    void keepStarted() {
        // Flags 0 means no BIND_AUTO_CREATE, so this binding only attaches to the service the
        // activity's binding already created. It must therefore be made while the activity is
        // still bound, before pause/stop.
        app.bindService(new Intent(app, LocalBookPlayerService.class), new android.content.ServiceConnection() {
            public void onServiceConnected(ComponentName name, android.os.IBinder b) { }
            public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        Device.idle();
    }

    void deliverStarted(LocalBookPlayerService service) throws InterruptedException {
        // Drains every intent Robolectric recorded from startService, in the order sent, and hands
        // each to onStartCommand with startId 1. The loop stops when the queue returns null, so
        // intents left over from earlier steps are handled too.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
        pump();
    }

    static int icon(View notification) {
        // The notification's play/pause button; which image it shows is read back as the resource
        // id its drawable was created from.
        ImageView pp = (ImageView) notification.findViewById(R.id.notification_pp);
        return shadowOf(pp.getDrawable()).getCreatedFromResId();
    }

    static View inflate(Notification n, Context context) {
        // contentView is the notification's RemoteViews. Applying it inflates real views under a
        // throwaway FrameLayout, so texts and icons can be read.
        return n.contentView.apply(context, new FrameLayout(context));
    }

    @Test
    public void notificationShowsTheBookAndItsButtonsToggleAndRewind() throws Exception {
        ActivityController<BookPlayerActivity> c = playing();
        LocalBookPlayerService service = c.get().playerService.service;
        // The time of the play click in playing(), kept before the two fast-forward clicks
        // overwrite clickedAt.
        long started = clickedAt;
        click(c.get(), 3);
        click(c.get(), 3);                                  // ff to 30 s
        keepStarted();
        // Pausing and stopping the activity sends the app to the background, where the service is
        // expected to have gone foreground.
        c.pause().stop();
        sync();
        assertTrue(service.isForeground);
        View v = inflate(shadowOf(service).getLastForegroundNotification(), app);
        assertTrue(Device.texts(v).containsAll(java.util.Arrays.asList("Alpha", "Ann")));
        assertEquals(R.drawable.av_pause_dark, icon(v));

        // With FLAG_NO_CREATE this only finds a PendingIntent the service already made with
        // request code 0 for this intent. If there is none, it returns null and send fails, so the
        // lookup also checks that the toggle exists.
        PendingIntent toggle = PendingIntent.getService(app, 0, new Intent(app, LocalBookPlayerService.class),
                PendingIntent.FLAG_NO_CREATE);
        toggle.send();
        deliverStarted(service);
        assertFalse(service.player.playing);
        int pos = service.player.getPosition();
        // The paused position is 0 + 15000 + 15000 plus everything played since the first play
        // click, so near's window must start from that click: 30000 up to 30000 + elapsed + 100.
        clickedAt = started;
        near(30000, pos);
        assertEquals(R.drawable.av_play_dark, icon(inflate(shadowOf(service).getLastForegroundNotification(), app)));

        // Request code -1 looks up a second service PendingIntent. Request codes keep it apart
        // from the toggle's code 0 even though both intents are the same.
        PendingIntent rewind = PendingIntent.getService(app, -1, new Intent(app, LocalBookPlayerService.class),
                PendingIntent.FLAG_NO_CREATE);
        // Set before sending because rewinding also resumes play, and the position grows from
        // here.
        clickedAt = android.os.SystemClock.uptimeMillis();
        rewind.send();
        deliverStarted(service);
        assertTrue(service.player.playing);
        near(pos - 15000, service.player.getPosition());
        assertEquals(R.drawable.av_pause_dark, icon(inflate(shadowOf(service).getLastForegroundNotification(), app)));

        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BookPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    /** The media-button PendingIntent the app registered with the audio manager, or null. */
    PendingIntent mediaButtons() {
        // The same action, component and request code 0 match only a PendingIntent the app itself
        // registered. FLAG_NO_CREATE makes this a lookup that returns null otherwise.
        return PendingIntent.getBroadcast(app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, BPBroadcastReceiver.class)), PendingIntent.FLAG_NO_CREATE);
    }

    /** A key press as Android routes it: the registered PendingIntent sent with the key event. */
    void press(int keyCode) throws Exception {
        clickedAt = android.os.SystemClock.uptimeMillis();
        // The fill-in intent adds EXTRA_KEY_EVENT to the registered broadcast, so the receiver
        // gets the action, its component and a key-down event together. No key-up is sent.
        mediaButtons().send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        pump();
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadphonesControlThePlayer() throws Exception {
        PlaybackController player = playing().get().playerService.service.player;
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // From about 0 in the first track, next goes to the second track's start at 20000.
        near(20000, player.getPosition());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.playing);
        int pos = player.getPosition();
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        near(pos - 15000, player.getPosition());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // Previous from early in the second track gives 0 here.
        near(0, player.getPosition());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player.playing);
        pos = player.getPosition();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.playing);
        // The headset hook acts as a toggle: here it pauses, and PLAY_PAUSE then resumes.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.playing);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.playing);

        // The system's noisy-audio broadcast, sent when headphones are unplugged, must pause and
        // show the toast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump();
        assertFalse(player.playing);
        assertEquals(app.getString(R.string.headphones_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaButtonsSettingOffRegistersNoButtons() throws Exception {
        // Written before playing() starts the app, so the service sees media buttons turned off
        // when it starts.
        app.getSharedPreferences("aBP", 0).edit().putBoolean("mediaButtons", false).commit();
        playing();
        assertNull(mediaButtons());
    }

    @Test
    public void focusLossAndCallsPauseAndResumeTwoSecondsEarlier() throws Exception {
        BookPlayerActivity a = playing().get();
        PlaybackController player = a.playerService.service.player;
        // Two fast-forwards reach 30 s, so each 2 s step back on resume lands well inside the
        // book.
        click(a, 3);
        click(a, 3);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the following GAIN resumes 2000 ms before the paused
        // position.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        pump();
        assertFalse(player.playing);
        int pos = player.getPosition();
        clickedAt = android.os.SystemClock.uptimeMillis();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pump();
        assertTrue(player.playing);
        near(pos - 2000, player.getPosition());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the player, and going back to CALL_STATE_IDLE resumes it 2 s
        // earlier.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        pump();
        assertFalse(player.playing);
        pos = player.getPosition();
        clickedAt = android.os.SystemClock.uptimeMillis();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        pump();
        assertTrue(player.playing);
        near(pos - 2000, player.getPosition());

        // A permanent loss pauses as well. Here the resume comes from a headset Play rather than a
        // focus gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        pump();
        assertFalse(player.playing);
        pos = player.getPosition();
        a.getSupportActionBar().setSelectedNavigationItem(0);      // the Library tab pauses again
        pump();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);                         // a headset Play resumes
        assertTrue(player.playing);
        near(pos - 2000, player.getPosition());
    }
}
