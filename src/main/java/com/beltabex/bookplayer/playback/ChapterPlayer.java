package com.beltabex.bookplayer.playback;

import android.media.AudioManager;

import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.playback2.TrackingMediaPlayer;

import java.io.IOException;

public class ChapterPlayer extends TrackingMediaPlayer {

    Book.Track chapter;

    /**
     * Same chapter object is a no-op, keeping the prepared state, unless the player is idle (its
     * load failed or it was reset); otherwise it resets and loads folder/fileName, which leaves the
     * player needing prepare again.
     */
    void setChapter(final Book.Track aNewChapter) throws IOException {
        if (this.chapter != aNewChapter || this.state == PlayerState.IDLE) {
            this.chapter = aNewChapter;
            reset();
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setDataSource(this.chapter.folder + "/" + this.chapter.fileName);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause();
        }
    }
}
