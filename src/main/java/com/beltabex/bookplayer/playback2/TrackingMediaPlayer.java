/*
 * Extends MediaPlayer so that its lifecycle state and the last requested operation can be read
 * back. Each overridden call forwards to MediaPlayer and only then records the state that call
 * leads to. PlayerEventListener, in the same package, updates the same fields from asynchronous
 * callbacks. getCurrentPosition uses the cached duration to answer for a player that was reset
 * after an error during a pause.
 */
package com.beltabex.bookplayer.playback2;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class TrackingMediaPlayer extends MediaPlayer {
    /**
     * reset and release are not recorded, so lastOperation keeps its earlier value across them.
     */
    public enum Operation {
        PAUSE,
        START,
        STOP,
        SET_DATA_SOURCE,
        PREPARE
    }
    /**
     * Mirrors MediaPlayer's lifecycle states. PLAYBACK_FINISHED is extra, and only
     * PlayerEventListener sets it, after an error that follows a pause.
     */
    public enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        ERROR,
        END,
        PLAYBACK_FINISHED
    }
    protected PlayerState state = PlayerState.IDLE;
    /**
     * Null until the first tracked call. It is set before super is called, so it changes even when
     * that call throws.
     */
    protected Operation lastOperation;
    /** The length of the loaded track, read when it was prepared; a reset player knows none. */
    protected int duration;

    @Override
    public void pause() {
        lastOperation = Operation.PAUSE;
        // If super throws, for example IllegalStateException in a wrong state, state keeps its
        // previous value.
        super.pause();
        state = PlayerState.PAUSED;
    }

    @Override
    public void start() {
        lastOperation = Operation.START;
        super.start();
        state = PlayerState.STARTED;
    }

    @Override
    public void stop() {
        lastOperation = Operation.STOP;
        super.stop();
        state = PlayerState.STOPPED;
    }

    @Override
    public void release() {
        super.release();
        state = PlayerState.END;
    }

    @Override
    public void reset() {
        super.reset();
        state = PlayerState.IDLE;
    }

    @Override
    public void prepareAsync() {
        lastOperation = Operation.PREPARE;
        super.prepareAsync();
        // PREPARED comes later, from PlayerEventListener.onPrepared, once the asynchronous prepare
        // finishes.
        state = PlayerState.PREPARING;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        lastOperation = Operation.SET_DATA_SOURCE;
        super.setDataSource(context, uri, headers);
        // Each setDataSource overload records INITIALIZED only after MediaPlayer accepts the
        // source; an IOException leaves the earlier state.
        state = PlayerState.INITIALIZED;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        lastOperation = Operation.SET_DATA_SOURCE;
        super.setDataSource(context, uri);
        state = PlayerState.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        lastOperation = Operation.SET_DATA_SOURCE;
        super.setDataSource(fd, offset, length);
        state = PlayerState.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        lastOperation = Operation.SET_DATA_SOURCE;
        super.setDataSource(fd);
        state = PlayerState.INITIALIZED;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        lastOperation = Operation.SET_DATA_SOURCE;
        super.setDataSource(path);
        state = PlayerState.INITIALIZED;
    }

    /**
     * In PLAYBACK_FINISHED the player has been reset, so the duration read when it was prepared is
     * reported as the position to show the track as fully played.
     */
    @Override
    public int getCurrentPosition() {
        if (state == PlayerState.PLAYBACK_FINISHED) {
            return duration;
        } else {
            return super.getCurrentPosition();
        }
    }

    /**
     * Returns the state last set here or by PlayerEventListener; MediaPlayer itself is not
     * queried.
     */
    public PlayerState getState() {
        return state;
    }
}
