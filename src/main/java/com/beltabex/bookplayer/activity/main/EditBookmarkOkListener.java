/*
 * OK button of the edit dialog: it reads the current text of the dialog's field and hands it to
 * the activity, even when the text is empty.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class EditBookmarkOkListener implements DialogInterface.OnClickListener {
  final EditBookmarkDialogFragment dialog;
  
  EditBookmarkOkListener(EditBookmarkDialogFragment dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    dialog.activity.updateBookmarkDescription(dialog.descriptionEdit.getText().toString());
  }
}
