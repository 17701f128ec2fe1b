/*
 * Broadcast receiver that refreshes the timer dialog's clock text and then its remaining-interval
 * text; TimerDialogFragment registers it for ACTION_TIME_TICK, which the system sends each minute.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TimeTickReceiver extends BroadcastReceiver {
  final TimerDialogFragment timer;
  
  TimeTickReceiver(TimerDialogFragment timer) {
    this.timer = timer;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    timer.updateClock();
    timer.updateInterval();
  }
}
