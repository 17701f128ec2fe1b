/*
 * Close button of the timer dialog; the empty onClick leaves any running timer as it is.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class TimerNegativeListener implements DialogInterface.OnClickListener {
  final TimerDialogFragment timer;
  
  TimerNegativeListener(TimerDialogFragment timer) {
    this.timer = timer;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
