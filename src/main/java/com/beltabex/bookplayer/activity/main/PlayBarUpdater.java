/*
 * Wait listener that refreshes the play/pause icon only when the wait reports success; a false
 * result leaves the icon as it is.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.WaitListener;

class PlayBarUpdater implements WaitListener {
  final PlayerBarFragment fragment;
  
  PlayBarUpdater(PlayerBarFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onWaitFinished(Boolean result) {
    if(result) fragment.updatePlayState();
  }
}
