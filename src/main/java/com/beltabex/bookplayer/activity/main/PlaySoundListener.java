/*
 * Stores the timer-sound checkbox state in the shared settings and saves it at once, so each
 * toggle persists on its own.
 */
package com.beltabex.bookplayer.activity.main;

import android.widget.CompoundButton;

class PlaySoundListener implements CompoundButton.OnCheckedChangeListener {
  final TimerDialogFragment timer;
  
  PlaySoundListener(TimerDialogFragment timer) {
    this.timer = timer;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    timer.settings.playTimerSound = isChecked;
    timer.settings.save();
  }
}
