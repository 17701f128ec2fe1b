/*
 * Yes button of the deletion dialog: it calls the attached activity's deleteCheckedBookmarks and
 * passes no arguments, so the activity's own state decides what is deleted.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
  final DeleteBookmarksDialogFragment fragment;
  
  DeleteConfirmListener(DeleteBookmarksDialogFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.activity.deleteCheckedBookmarks();
  }
}
