/*
 * Asks the user to confirm deleting the checked bookmarks and shows how many are checked; Yes
 * calls deleteCheckedBookmarks on the activity and No only closes the dialog.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book;

public class DeleteBookmarksDialogFragment extends DialogFragment {
  BookPlayerActivity activity;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (BookPlayerActivity)activity;
  }
    
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Book book = activity.getCurrentBook().currentBook;
    int count = 0;
    // Counts flags only for the first bookmarks.size() entries, so checkedBookmarks must be at
    // least that long.
    for(int i = 0; i < book.bookmarks.size(); i++) {
      if(activity.checkedBookmarks[i]) count++;
    }
    // count is passed both as the plural quantity and as the format argument, so two checked
    // bookmarks pick the plural form and fill in 2.
    String message = getResources().getQuantityString(R.plurals.bookmarks_deletion, count, count);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
      .setPositiveButton(R.string.delete_yes, new DeleteConfirmListener(this))
      .setNegativeButton(R.string.delete_no, new DeleteCancelListener(this));
    return builder.create();
  }
}
