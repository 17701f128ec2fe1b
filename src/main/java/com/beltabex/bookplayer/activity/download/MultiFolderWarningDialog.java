/*
 * Warns before a multi-folder import. The activity captured in onAttach is set before
 * onCreateDialog runs, and the confirm listener uses it to call addBook. Cancel leaves the import
 * unstarted.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

/**
 * A subclass of DialogFragment which is used to display the warning before importing a MF folder
 */
public class MultiFolderWarningDialog extends DialogFragment{

	DownloadActivity activity;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity = (DownloadActivity)activity;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The builder uses the activity stored in onAttach instead of calling getActivity again.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.import_multifoled_book_warning)
		.setNegativeButton(R.string.cancel, new MultiFolderCancelListener(this))
		.setPositiveButton(R.string.ok, new MultiFolderConfirmListener(this));
		return builder.create();
	}
}
