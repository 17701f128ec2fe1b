/*
 * Maps a tap on the bookmark options list to an activity action after dismissing the dialog.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
  final BookmarkDialogFragment fragment;
  final AlertDialog dialog;
  
  BookmarkItemClickListener(BookmarkDialogFragment fragment, AlertDialog dialog) {
    this.fragment = fragment;
    this.dialog = dialog;
  }
  
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position,
      long id) {
    dialog.dismiss();

    // Positions 0, 1 and 2 follow the order of the bookmark_actions_array rows shown by
    // BookmarkOptionsAdapter; any other position only closes the dialog.
    switch(position) {
    case 0:
      fragment.activity.resumeAtBookmark();
      break;
    case 1:
      fragment.activity.showUpdateBookmarkDialog();
      break;
    case 2:
      fragment.activity.deleteBookmark();
      break;
    }
  }
}
