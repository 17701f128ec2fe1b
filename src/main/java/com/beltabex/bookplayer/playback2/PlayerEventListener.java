/*
 * Moves a TrackingMediaPlayer's tracked state when MediaPlayer reports completion, preparation or
 * an error, and caches the duration once prepared. Every callback casts its player, so this
 * listener may only be registered on TrackingMediaPlayer instances.
 */
package com.beltabex.bookplayer.playback2;

import android.media.MediaPlayer;

public class PlayerEventListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean handled = false;
        if (((TrackingMediaPlayer) mp).lastOperation == TrackingMediaPlayer.Operation.PAUSE) {
            // An error after a pause is absorbed. reset runs first because it writes IDLE, and
            // PLAYBACK_FINISHED must overwrite that.
            mp.reset();
            ((TrackingMediaPlayer) mp).state = TrackingMediaPlayer.PlayerState.PLAYBACK_FINISHED;
            handled = true;
        } else  {
            ((TrackingMediaPlayer) mp).state = TrackingMediaPlayer.PlayerState.ERROR;
        }
        // Returning false makes MediaPlayer go on to call onCompletion.
        return handled;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ((TrackingMediaPlayer) mp).state = TrackingMediaPlayer.PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ((TrackingMediaPlayer) mp).state = TrackingMediaPlayer.PlayerState.PREPARED;
        ((TrackingMediaPlayer) mp).duration = mp.getDuration();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }
}
