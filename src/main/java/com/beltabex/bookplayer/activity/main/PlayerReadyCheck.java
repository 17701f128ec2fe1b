/*
 * Condition that holds once the activity's player service holder has a bound service; the holder
 * itself must already be non-null.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.ConditionCheck;

class PlayerReadyCheck implements ConditionCheck {
  final BookPlayerActivity activity;
  
  PlayerReadyCheck(BookPlayerActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean isSatisfied() {
    return activity.playerService.service != null;
  }
}
