/*
 * Condition that holds once the fragment is attached and the activity's player service holder has
 * a bound service.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.ConditionCheck;

class BookLoadedCheck implements ConditionCheck {
  final PlayerBarFragment fragment;
  
  BookLoadedCheck(PlayerBarFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public boolean isSatisfied() {
    // The && chain stops at the first null, so a detached fragment gives false instead of
    // throwing.
    return fragment.activity != null && fragment.activity.playerService != null && 
      fragment.activity.playerService.service != null;
  }
}
