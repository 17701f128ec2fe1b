/*
 * Holds the three arguments of an activity result and replays them into
 * BookPlayerActivity.onActivityResult once a wait finishes, so the result is handled later rather
 * than on arrival.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.Intent;

import com.beltabex.bookplayer.task.WaitListener;

class ActivityResultCallback implements WaitListener {
  final BookPlayerActivity activity;
  final int requestCode;
  final int resultCode;
  final Intent data;
  
  ActivityResultCallback(BookPlayerActivity activity, int requestCode,
      int resultCode, Intent data) {
    this.activity = activity;
    this.requestCode = requestCode;
    this.resultCode = resultCode;
    this.data = data;
  }
  
  @Override
  public void onWaitFinished(Boolean success) {
    // Runs whether success is true or false.
    activity.onActivityResult(requestCode, resultCode, data);
  }
}
