/*
 * Builds a dialog for editing the description of the bookmark at the activity's bookmarkIndex. The
 * text field is kept in a field so EditBookmarkOkListener can read it when OK is pressed and pass
 * it to updateBookmarkDescription; Cancel leaves the bookmark alone.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book.Bookmark;
import com.beltabex.bookplayer.util.TimeFormatter;

public class EditBookmarkDialogFragment extends DialogFragment {
  BookPlayerActivity activity;
  /**
   * Set in onCreateDialog and read by EditBookmarkOkListener, so it is null until the dialog is
   * built.
   */
  EditText descriptionEdit;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (BookPlayerActivity)activity;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
    LayoutInflater inflater = getActivity().getLayoutInflater();
    ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.dialog_edit_bookmark, null);
    
    descriptionEdit = (EditText)dialogView.findViewById(R.id.editText);
    
    // bookmarkIndex must be a valid index into the bookmark list here, or get throws.
    Bookmark mark = activity.getCurrentBook().currentBook.bookmarks.get(activity.bookmarkIndex);
    String desc = mark.title;
    // Only a non-empty title is prefilled; a null or empty title leaves the field as inflated.
    if(desc != null && desc.length() > 0) descriptionEdit.setText(desc);

    builder.setView(dialogView);

    String time = TimeFormatter.formatClock(mark.position);
    String dialogTitle = time;
    if(desc != null && mark.title.length() > 0) dialogTitle += " " + mark.title;
    builder.setPositiveButton(R.string.ok, new EditBookmarkOkListener(this))
      .setNegativeButton(R.string.cancel, new EditBookmarkCancelListener(this));
    return builder.create();
  }
}
