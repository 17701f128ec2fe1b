/*
 * No button of the deletion dialog; the empty onClick leaves the dialog's own dismissal as its
 * only effect and keeps every bookmark.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
  final DeleteBookmarksDialogFragment fragment;
  
  DeleteCancelListener(DeleteBookmarksDialogFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
