/*
 * Cancel button of the edit dialog; the empty onClick drops the typed text, since only the OK
 * listener calls updateBookmarkDescription.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class EditBookmarkCancelListener implements DialogInterface.OnClickListener {
  final EditBookmarkDialogFragment dialog;
  
  EditBookmarkCancelListener(EditBookmarkDialogFragment dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
  }
}
