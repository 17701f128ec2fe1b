/*
 * Shows the player bar and keeps its play/pause icon in step with the activity. Attaching
 * registers the fragment on the activity, and each resume starts a WaitForConditionTask that pairs
 * BookLoadedCheck with PlayBarUpdater, so the icon is set from isPlaying once the player service
 * is present. Detaching clears the activity, which turns later updates into no-ops.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.task.WaitForConditionTask;

public class PlayerBarFragment extends Fragment {
  BookPlayerActivity activity;
  
  View playerBar;

  public PlayerBarFragment() {
  }

  public void updatePlayState() {
    if(activity != null) setPlayIcon(activity.isPlaying());
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (BookPlayerActivity)activity;
    this.activity.playerBarFragment = this;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    playerBar = inflater.inflate(
        R.layout.player_bar_layout, container, false);

    ViewGroup buttonsParent = (ViewGroup)playerBar.findViewById(R.id.buttonsParent);
    // Splits the screen width evenly among the buttons, so 480 px over 5 buttons gives 96.
    int itemWidth = activity.themeManager.screenWidth / buttonsParent.getChildCount();
    

    // Only when 64 scaled by density exceeds that share, as density 2 gives 128 against 96, does
    // each button get the share as its minimum width.
    if(64 * activity.themeManager.density > itemWidth) {
      for(int i = 0; i < buttonsParent.getChildCount(); i++) {
        buttonsParent.getChildAt(i).setMinimumWidth(itemWidth);
      }
    }
    return playerBar;
  }

  @Override
  public void onDetach() {
    // Cleared before detaching so updatePlayState and BookLoadedCheck see null and stop.
    activity = null;
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();

    PlayBarUpdater playBarUpdater = new PlayBarUpdater(this);
    BookLoadedCheck check = new BookLoadedCheck(this);
    
    new WaitForConditionTask(playBarUpdater, check).execute(200);
  }

  public void setPlayIcon(boolean isPlaying) {
    ImageView ppButton = (ImageView)playerBar.findViewById(R.id.ppButton);
    if(ppButton != null) {
      ppButton.setImageResource(
          isPlaying ? R.drawable.av_pause_light : R.drawable.av_play_light);
      ppButton.invalidate();
    }
  }
}
