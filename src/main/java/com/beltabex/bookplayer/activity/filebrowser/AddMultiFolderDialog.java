/*
 * Warns before a multi-folder book is added and, on OK, hands off to FileBrowserActivity.addBook
 * through AddMultiFolderConfirmListener. onAttach stores the activity, and the cast means the
 * dialog can only be shown from a FileBrowserActivity. onCreateDialog builds on that stored
 * reference, so onAttach must run first.
 */
package com.beltabex.bookplayer.activity.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class AddMultiFolderDialog extends DialogFragment {

	FileBrowserActivity activity;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FileBrowserActivity)activity;
    }
	
	@Override
	public Dialog onCreateDialog (Bundle instance) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(R.string.add_multifoled_book_warning)
			   .setNegativeButton(R.string.cancel, 
            		   new AddMultiFolderCancelListener(this))
               .setPositiveButton(R.string.ok, 
            		   new AddMultiFolderConfirmListener(this));
        
        return builder.create();
	}
}
