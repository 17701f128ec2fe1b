/*
 * After the delay started when the dialog opens on a running timer, attaches the picker listener
 * so later picks reschedule the timer.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.DelayListener;

class TimerPickerCallback implements DelayListener {
  final TimerDialogFragment timer;
  
  TimerPickerCallback(TimerDialogFragment timer) {
    this.timer = timer;
  }

  @Override
  public void onDelayFinished(Boolean result) {
    timer.timePicker.setOnTimeChangedListener(timer.new TimeChangeListener());
  }
}
