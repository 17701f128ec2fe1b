/*
 * After the delay started by switching the timer on, attaches the picker listener so later picks
 * reschedule the timer.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.DelayListener;

class TimerSwitchCallback implements DelayListener {
  final TimerDialogFragment timer;
  
  TimerSwitchCallback(TimerDialogFragment timer) {
    this.timer = timer;
  }
  
  @Override
  public void onDelayFinished(Boolean result) {
    timer.timePicker.setOnTimeChangedListener(timer.new TimeChangeListener());
  }
}
