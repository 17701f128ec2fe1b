/*
 * Confirmation dialog for discarding an imported book, with yes wired to
 * DiscardImportedConfirmListener and no to DiscardImportedCancelListener.
 */
package com.beltabex.bookplayer.activity.bookDetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class DiscardImportedBookDialog extends DialogFragment {

	BookDetailsActivity activity;
	
	@Override public void onAttach(Activity activity) {
		super.onAttach (activity);
		// The cast requires the host to be BookDetailsActivity, since the confirm listener calls
		// discardImportedBook on it.
		this.activity = (BookDetailsActivity) activity;
	}
	
	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    builder.setMessage(R.string.discard_imported_book_dialog_title)
	           .setPositiveButton(R.string.discard_yes, new DiscardImportedConfirmListener(this))
	           .setNegativeButton(R.string.discard_no, new DiscardImportedCancelListener(this));
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	  }
}
