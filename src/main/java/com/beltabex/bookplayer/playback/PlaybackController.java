/*
 * Plays a book's chapters back to back with two ChapterPlayers: the current one plays while the
 * next chapter is prepared on the other, and on completion they swap roles. A book-wide
 * millisecond position is mapped to a chapter by the chapters' start and end offsets. playAt then
 * prepares or reuses players, seeks through PlaybackListener, and starts playback once the seek
 * completes. The expected call order is setBook, then refreshChapters, then playAt or seekBy.
 * pause freezes the book position, and the controller also reports state through the pipeline
 * handler, media-button registration and audio focus.
 */
package com.beltabex.bookplayer.playback;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.beltabex.bookplayer.breceiver.BPBroadcastReceiver;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.playback2.PlayerEventListener;
import com.beltabex.bookplayer.playback2.TrackingMediaPlayer;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class PlaybackController {

  class PlaybackListener extends PlayerEventListener {

    /**
     * Counts the prepareAsync calls still outstanding. The seek to seekTarget waits until all of
     * them, including the prefetch, have reported prepared.
     */
    private int pendingPrepares;

    private boolean seekOnPrepare;

    private boolean startAfterSeek;

    /**
     * Offset within the current chapter, in ms, set by playAt.
     */
    private int seekTarget;

    @Override
    public void onCompletion(MediaPlayer aMp) {
      super.onCompletion(aMp);
      // The index advances first. Running past the last chapter ends playback, and pause then
      // records the book's total duration as the position, because chapterIndex is no longer below
      // chapters.size().
      if (++PlaybackController.this.chapterIndex >= PlaybackController.this.chapterCount) {
        PlaybackController.this.pause();
      } else {
        // the prefetched next chapter takes over, then the one after it is prepared
        PlaybackController.this.nextPlayer.start();
        swapPlayers();
        if (PlaybackController.this.chapterIndex != PlaybackController.this.chapterCount - 1) {
          // Only one prepare is pending and seekOnPrepare stays false, so this prefetch never
          // triggers a seek on the playing player.
          this.pendingPrepares = 1;
          try {
            PlaybackController.this.nextPlayer.setChapter(PlaybackController.this.chapters.get(PlaybackController.this.chapterIndex + 1));
            PlaybackController.this.nextPlayer.prepareAsync();
          } catch (Exception e) {
            Log.e("BMPPlay", e.toString());
            // Reset leaves the player idle, which makes a later setChapter reload its source even
            // for the same chapter.
            PlaybackController.this.nextPlayer.reset();
          }
        }
      }
    }

    @Override
    public boolean onError(MediaPlayer aMp, int aWhat, int aExtra) {
      return super.onError(aMp, aWhat, aExtra);
    }

    @Override
    public void onPrepared(MediaPlayer aMp) {
      super.onPrepared(aMp);
      // Example: playAt with a next chapter sets pendingPrepares to 2. The first onPrepared drops
      // it to 1 and does nothing; the second drops it to 0 and seeks the current player.
      if (--this.pendingPrepares == 0 && this.seekOnPrepare) {
        PlaybackController.this.currentPlayer.seekTo(this.seekTarget);
        this.seekOnPrepare = false;
      }
    }

    @Override
    public void onSeekComplete(MediaPlayer aMp) {
      super.onSeekComplete(aMp);
      // Only seeks started by playAt begin playback; other seeks leave the player as it is. The
      // message carries the book position that was sought, with a Date attached.
      if (this.startAfterSeek) {
        PlaybackController.this.currentPlayer.start();
        PlaybackController.this.playing = true;
        Message msg =
          PlaybackController.this.handler.obtainMessage(11, PlaybackController.this.seekPosition, 0);
        msg.obj = new Date();
        PlaybackController.this.handler.sendMessage(msg);
        this.startAfterSeek = false;
      }
    }
  }

  public Book book;
  private int chapterCount;

  /**
   * Stays -1 until playAt has chosen a chapter; pause skips the position update while it is
   * negative.
   */
  private int chapterIndex;

  private List<Book.Track> chapters;

  Context context;

  private ChapterPlayer currentPlayer;

  public Handler handler;

  ComponentName mediaButtonReceiver;

  private ChapterPlayer nextPlayer;

  public int position;

  public boolean playing;

  private ChapterPlayer[] players;

  private final PlaybackListener listener;

  /**
   * When non-negative, seekBy jumps to this position instead of applying its offset; playAt clears
   * it to -1.
   */
  public int requestedPosition;

  private final PipelineThread pipeline;

  public RemoteControlClient remoteClient;

  private boolean remoteRegistered;

  private int seekPosition;

  private final AudioFocusHandler audioFocus;

  private final AudioManager audioManager;

  private final TelephonyManager telephonyManager;

  /**
   * AudioFocusHandler reads this.context, so context must be set before it is built, and
   * registerMediaButton uses audioManager, so it must follow that assignment.
   */
  public PlaybackController(Context aContext) {
    this.chapterIndex = -1;
    this.requestedPosition = -1;
    this.pipeline = PipelineThread.getInstance();
    this.handler = this.pipeline.getHandler();
    this.context = aContext;
    this.listener = new PlaybackListener();
    this.audioFocus = new AudioFocusHandler(this);
    this.audioManager = (AudioManager)aContext.getSystemService(Context.AUDIO_SERVICE);
    registerMediaButton();
    initPlayers();
    this.telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  private void initPlayers() {
    // Idempotent: creates the pair only when it is absent, for example after releasePlayers. Every
    // player reports to the single listener and holds a partial wake lock while playing.
    if (this.players == null) {
      this.players = new ChapterPlayer[2];
      for (int i = 0; i < this.players.length; ++i) {
        this.players[i] = new ChapterPlayer();
        this.players[i].setOnPreparedListener(this.listener);
        this.players[i].setOnSeekCompleteListener(this.listener);
        this.players[i].setOnCompletionListener(this.listener);
        this.players[i].setOnErrorListener(this.listener);
        this.players[i].setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
        if (i == 0) {
          this.currentPlayer = this.players[i];
        } else {
          this.nextPlayer = this.players[i];
        }
      }
    }
  }

  public void seekBy(int aOffset) throws IOException {
    // Example: at 10000 ms an offset of -2000 plays from 8000, while at 1000 ms the result clamps
    // to 0.
    int position = this.requestedPosition >= 0 ? this.requestedPosition : Math.max(0, getPosition() + aOffset);
    playAt(position);
  }

  public void updateRemoteMetadata() {
    if (remoteRegistered) {
          // editMetadata(true) starts from cleared metadata; with no book, every key is set to
          // null and the duration to 0.
          this.remoteClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                                                                       this.book == null ? null : this.book.author)
                                                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                                                   this.book == null ? null : this.book.title)
                                                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                                                 this.book == null ? 0 : this.book.getTotalDuration())
                                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                                                 this.book == null ? null : this.book.getCover())
                                                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                                                 this.book == null ? null : this.book.title)
                                                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.book == null ? null
                                                                                                                                 : this.book.author)
                                                        .apply();
    }
  }

  public Book getBook() {
    return book;
  }

  public void refreshChapters() {
    // Must run after setBook and before playAt, which indexes chapters and chapterCount; it also
    // takes the book's stored position.
    this.chapterCount = this.book.getTracks().size();
    this.chapters = this.book.getTracks();
    this.position = this.book.position;
  }

  public int getPosition() {
    if (this.playing) {
      // While playing, the position is recomputed from the player's time within the chapter plus
      // the chapter's rounded startOffset; otherwise the last frozen value is returned.
      this.position = this.currentPlayer.getCurrentPosition() + (int)(this.currentPlayer.chapter.startOffset + 0.5f);
    }
    return this.position;
  }

  public synchronized void pause() {
    if (this.book != null) {
      // notify that playback is paused
      this.handler.sendMessage(this.handler.obtainMessage(10, 0, 0));
      // Players re-created after releasePlayers know no position, so the one frozen before stays.
      boolean released = this.players == null;
      initPlayers();
      if (this.chapterIndex >= 0 && !released) {
        if (this.chapterIndex < this.chapters.size()) {
          // Example: a chapter starting at 60000.4 ms gives 60000, and a player paused at 1500 ms
          // makes the position 61500. A finished chapter adds its full duration, and other states
          // keep just the start.
          this.position = (int)(this.chapters.get(this.chapterIndex).startOffset + 0.5f);
          switch (this.currentPlayer.getState()) {
            case PAUSED:
            case STARTED:
            case PLAYBACK_COMPLETED:
              this.position += this.currentPlayer.getCurrentPosition();
              break;
            case PLAYBACK_FINISHED:
              this.position += (int)(this.currentPlayer.chapter.duration + 0.5f);
              break;
            default:
              break;
          }
        } else {
          // A chapterIndex past the last chapter means the book ran out, so the position becomes
          // the total duration.
          this.position = (int)(this.book.getTotalDuration() + 0.5f);
        }
      }
      // pauseIfPlaying leaves players that are not playing untouched.
      for (ChapterPlayer player : this.players) {
        player.pauseIfPlaying();
      }
      this.playing = false;
    }
  }

  /**
   * Frees both media players; after it the players array is null and getPosition on a playing
   * controller must not run before initPlayers.
   */
  public void releasePlayers() {
    if (this.players != null) {
      for (int i = 0; i < this.players.length; ++i) {
        this.players[i].release();
        this.players[i] = null;
      }
      this.players = null;
      this.currentPlayer = null;
      this.nextPlayer = null;
    }
  }

  public void setBook(Book aBook) {
    initPlayers();
    if (this.book != null) {
      for (ChapterPlayer player : this.players) {
        // Reset only when a previous book was set; this returns both players to idle so setChapter
        // reloads their sources.
        player.reset();
      }
    }
    this.book = aBook;
    updateRemoteMetadata();
  }
  
  public void registerMediaButton() {
    AppPreferences prefs = AppPreferences.getInstance(this.context);
    this.mediaButtonReceiver = new ComponentName(context, BPBroadcastReceiver.class);
    // Brings registration in line with the mediaButtons preference. When newly enabled, it
    // registers the receiver and a RemoteControlClient with previous, rewind, play, pause and next
    // controls. When newly disabled, it unregisters both; otherwise nothing changes.
    if (prefs.mediaButtons && !remoteRegistered) {
      this.audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
      Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
      mediaButtonIntent.setComponent(mediaButtonReceiver);
      PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this.context, 0 /* requestCode */, mediaButtonIntent, 0 /* flags */);
      this.remoteClient = new RemoteControlClient(mediaPendingIntent);
      audioManager.registerRemoteControlClient(remoteClient);
      int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                           | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                           | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
      remoteClient.setTransportControlFlags(flags);
      this.remoteRegistered = true;
      updatePlaybackState(this.playing);
      updateRemoteMetadata();
    } else if (!prefs.mediaButtons && remoteRegistered) {
      audioManager.unregisterRemoteControlClient(remoteClient);
      this.audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
      this.remoteRegistered = false;
    }
  }
  
  public void updatePlaybackState(boolean aIsPlaying) {
    if (this.remoteRegistered) {
      this.remoteClient.setPlaybackState(aIsPlaying ? RemoteControlClient.PLAYSTATE_PLAYING
                                                         : RemoteControlClient.PLAYSTATE_PAUSED);
    }
  }

  public void playAt(int aTargetPosition) throws IOException {
    // During a ringing or active call nothing starts. resumeOnFocusGain is set so that
    // AudioFocusHandler's call listener resumes playback, with a rewind, when the call ends.
    final int callState = this.telephonyManager.getCallState();
    if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
      if (this.playing) {
        pause();
      }
      audioFocus.setResumeOnFocusGain(true);
    } else {
      initPlayers();
      this.requestedPosition = -1;
      // Focus is requested only when not already playing; pause then stops both players and
      // freezes the position before the new target is chosen.
      if (!this.playing) {
        this.audioManager.requestAudioFocus(this.audioFocus, AudioManager.STREAM_MUSIC,
                                            AudioManager.AUDIOFOCUS_GAIN);
      }
      pause();
      int position = Math.max(0, aTargetPosition);
      this.chapterIndex = 0;
      // Picks the first chapter whose endOffset is past the target: with chapters ending at 60000
      // and 120000, a target of 90000 selects index 1.
      while (this.chapterIndex < this.chapterCount && this.chapters.get(this.chapterIndex).endOffset <= position) {
        ++this.chapterIndex;
      }
      // past the end: restart 10 seconds before the end of the last chapter
      if (this.chapterIndex == this.chapterCount) {
        this.chapterIndex = this.chapterCount - 1;
        float pos = this.chapters.get(this.chapterIndex).startOffset;
        // Example: a last chapter starting at 120000 with duration 5000 gives max(120000, 115000),
        // so playback restarts at its start rather than before it.
        position = (int)Math.max(pos, pos + this.chapters.get(this.chapterIndex).duration - 10000);
      }
      this.seekPosition = position;
      final Book.Track startChapter = this.chapters.get(this.chapterIndex);
      this.listener.seekTarget = (int)(position - startChapter.startOffset);
      this.listener.startAfterSeek = true;
      final TrackingMediaPlayer.PlayerState cachedStartState = this.currentPlayer.getState();
      // Fast path: the current player already holds this chapter and is prepared or paused, so
      // only a seek is needed, and onSeekComplete starts it.
      if (this.currentPlayer.chapter == startChapter && (cachedStartState == TrackingMediaPlayer.PlayerState.PREPARED
          || cachedStartState == TrackingMediaPlayer.PlayerState.PAUSED)) {
        this.currentPlayer.seekTo(this.listener.seekTarget);
      } else {
        final Book.Track prefetchChapter =
          this.chapterIndex == this.chapterCount - 1 ? null : this.chapters.get(this.chapterIndex + 1);
        this.currentPlayer.setChapter(startChapter);
        if (prefetchChapter != null) {
          this.nextPlayer.setChapter(prefetchChapter);
        }
        // Two prepares are awaited when a next chapter is prefetched; the seek waits for both, so
        // startup also waits for the prefetch.
        this.listener.pendingPrepares = prefetchChapter != null ? 2 : 1;
        this.listener.seekOnPrepare = true;
        this.currentPlayer.prepareAsync();
        if (prefetchChapter != null) {
          this.nextPlayer.prepareAsync();
        }
      }
    }
  }

  /**
   * Swaps only the two references; the players array keeps its order.
   */
  void swapPlayers() {
    ChapterPlayer temp = this.currentPlayer;
    this.currentPlayer = this.nextPlayer;
    this.nextPlayer = temp;
  }

  /**
   * Pauses when playing; otherwise resumes aOffset ms away from the current position through
   * seekBy.
   */
  public void toggle(int aOffset) throws IOException {
    if (this.playing) {
      pause();
    } else {
      seekBy(aOffset);
    }
  }
}
