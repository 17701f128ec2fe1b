/*
 * Cancel handler for the bookmark dialog; its empty onClick leaves the AlertDialog's own dismissal
 * as the whole effect of Cancel.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class BookmarkCancelListener implements DialogInterface.OnClickListener {
  final BookmarkDialogFragment dialog;
  
  BookmarkCancelListener(BookmarkDialogFragment dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
  }
}
