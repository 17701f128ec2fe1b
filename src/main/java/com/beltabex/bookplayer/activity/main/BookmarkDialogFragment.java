/*
 * Builds the dialog for one bookmark: it shows the bookmark's clock position and description, then
 * lists three actions from BookmarkOptionsAdapter. A tap goes through BookmarkItemClickListener,
 * which closes the dialog and calls the matching method on the host activity, so the activity's
 * bookmarkPosition must name an existing bookmark before the dialog is built.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.Book.Bookmark;
import com.beltabex.bookplayer.util.TimeFormatter;

public class BookmarkDialogFragment extends DialogFragment {
  BookPlayerActivity activity;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast ties this dialog to BookPlayerActivity; any other host throws ClassCastException
    // here.
    this.activity = (BookPlayerActivity)activity;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Book book = activity.getCurrentBook().currentBook;
    // The bookmark is looked up by the activity's stored position, not by a list index.
    Bookmark mark = book.findBookmark(activity.bookmarkPosition);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();
    ViewGroup dialogView = (ViewGroup)inflater.inflate(R.layout.dialog_bookmark, null);

    builder.setView(dialogView)
      .setNegativeButton(R.string.cancel, new BookmarkCancelListener(this));
    AlertDialog alertDialog = builder.create();

    TextView textOffset = (TextView)dialogView.findViewById(R.id.textOffset);
    textOffset.setText(TimeFormatter.formatClock(mark.position));

    TextView textDesc = (TextView)dialogView.findViewById(R.id.textDescription);
    String desc = mark.title;
    // A null or empty title falls back to the noDescription string.
    if(desc == null || desc.length() == 0) {
      desc = activity.getResources().getString(R.string.noDescription);
    }
    textDesc.setText(desc);

    BaseAdapter adapter = new BookmarkOptionsAdapter(activity);

    ListView listView = (ListView)dialogView.findViewById(
        R.id.listOptions);
    listView.setAdapter(adapter);
    // The created dialog is handed to the listener so that a tap can dismiss it.
    listView.setOnItemClickListener(new BookmarkItemClickListener(this, alertDialog));

    return alertDialog;
  }
}
