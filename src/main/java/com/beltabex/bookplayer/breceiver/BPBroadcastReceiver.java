/*
 * Turns system broadcasts into commands on the PlaybackController of the service that
 * PipelineThread holds. An audio-becoming-noisy broadcast, sent when output is about to fall back
 * to the speaker, pauses playback with a short toast if it is playing. A media-button broadcast is
 * mapped by key code to pause, toggle, chapter jumps or relative seeks. Nothing is done while no
 * service is registered, and exceptions from media-button commands are logged instead of escaping
 * onReceive.
 */
package com.beltabex.bookplayer.breceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.playback.PlaybackController;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.service.LocalBookPlayerService;
import com.beltabex.bookplayer.util.AppPreferences;

public class BPBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // The service is looked up on every broadcast; returning early here keeps the player
        // access below from failing before playback has been set up.
        LocalBookPlayerService service = PipelineThread.getInstance().getService();
        if (service == null)
        {
            return;
        }

        final PlaybackController player = service.player;

        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        {
            if (player.playing)
            {
                Toast.makeText(context, context.getResources().getString(R.string.headphones_disconnected), Toast.LENGTH_SHORT).show();
                player.pause();
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
        {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Each press arrives as a down and an up event; acting only on ACTION_DOWN makes one
            // press run one command.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                try
                {
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            player.pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            player.toggle(-2000);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            player.pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // Chapter jumps read the chapter list that Book.load builds, so before
                            // the book has loaded these keys do nothing.
                            if (player.book != null && player.book.chapters != null)
                            {
                                player.playAt(player.book.getNextChapterPosition());
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (player.book != null && player.book.chapters != null)
                            {
                                player.playAt(player.book.getPreviousChapterPosition());
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            // The preference is in seconds and seekBy takes milliseconds, so a
                            // 10-second setting becomes seekBy(-10000).
                            player.seekBy(-prefs.deltaRewindSec * 1000);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // A play key only calls seekBy(-2000), and only while paused; while
                            // playing it is ignored.
                            if (!player.playing)
                            {
                                player.seekBy(-2000);
                            }
                            break;
                    }
                }
                catch (Exception e)
                {
                    Log.e("BookPlayer",
                          e.getMessage() != null ? e.getMessage() : "No exception message");
                }
            }
        }
    }
}
