/*
 * Pauses the shared PlaybackController when audio focus is lost or a phone call rings or goes
 * off-hook. It resumes playback with a two-second rewind once focus returns or the call ends.
 * resumeOnFocusGain records that playback was interrupted rather than stopped, and inCall stops a
 * focus gain during a call from resuming playback.
 */
package com.beltabex.bookplayer.playback;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
  
  class PhoneCallListener extends PhoneStateListener {
    
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
      
        case TelephonyManager.CALL_STATE_IDLE:
          if (AudioFocusHandler.this.inCall) {
            AudioFocusHandler.this.inCall = false;
            // Resuming goes through seekBy(-2000), which plays from two seconds before the current
            // position, or from a pending requested position, and starts playback once the seek
            // completes.
            if (AudioFocusHandler.this.resumeOnFocusGain) {
              AudioFocusHandler.this.resumeOnFocusGain = false;
              try {
                AudioFocusHandler.this.playback.seekBy(-2000);
              } catch (Exception e) {
                Log.e("focusChange", e.toString());
              }
            }
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
        case TelephonyManager.CALL_STATE_RINGING:
          AudioFocusHandler.this.inCall = true;
          if (AudioFocusHandler.this.playback.playing) {
            AudioFocusHandler.this.playback.pause();
            AudioFocusHandler.this.resumeOnFocusGain = true;
          }
          break;
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  }

  /**
   * Initialised before the constructor body runs, so it is non-null when registered for call-state
   * changes.
   */
  PhoneCallListener phoneListener = new AudioFocusHandler.PhoneCallListener();
  private boolean resumeOnFocusGain;
  private final PlaybackController playback;

  private boolean inCall;

  public AudioFocusHandler(PlaybackController aPlayback) {
    this.playback = aPlayback;
    TelephonyManager tel = (TelephonyManager)aPlayback.context.getSystemService(Context.TELEPHONY_SERVICE);
    if (tel != null) {
      tel.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
    
      case AudioManager.AUDIOFOCUS_GAIN:
        if (this.resumeOnFocusGain & !this.inCall) {
          this.resumeOnFocusGain = false;
          try {
            this.playback.seekBy(-2000);
          } catch (Exception e) {
            Log.e("focusChange", e.toString());
          }
        }
        break;
        
      // Permanent loss pauses and frees both players without setting resumeOnFocusGain, so nothing
      // resumes on its own; playAt re-creates the players later.
      case AudioManager.AUDIOFOCUS_LOSS:
        this.playback.pause();
        this.playback.releasePlayers();
        break;
        
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        if (this.playback.playing) {
          this.playback.pause();
          this.resumeOnFocusGain = true;
        }
        break;
    }
  }

  public void setResumeOnFocusGain(boolean aFlag) {
    this.resumeOnFocusGain = aFlag;
  }
}
