/*
 * Confirmation dialog for discarding a book, with yes wired to DiscardBookConfirmListener and no
 * to DiscardBookCancelListener.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class DiscardBookDialog extends DialogFragment {

	BookDetailsActivity activity;
	
	@Override public void onAttach(Activity activity) {
		super.onAttach (activity);
		// The cast requires the host to be BookDetailsActivity, since the confirm listener calls
		// discardBook on it.
		this.activity = (BookDetailsActivity) activity;
	}
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setMessage(R.string.discard_book_dialog_title)
	           .setPositiveButton(R.string.discard_yes, new DiscardBookConfirmListener(this))
	           .setNegativeButton(R.string.discard_no, new DiscardBookCancelListener(this));
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	  }

}
