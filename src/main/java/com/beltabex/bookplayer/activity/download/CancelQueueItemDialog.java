/*
 * Asks the user to confirm cancelling a queued import. OK calls deleteDownload on the activity's
 * queueController, which acts on the entry that the queue click listener last passed to it; Cancel
 * only dismisses the dialog.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

/**
 * A dialog whose purpose is to ask y/n to cancel an import 
 */
public class CancelQueueItemDialog extends DialogFragment implements DialogInterface.OnClickListener{

	DownloadActivity activity;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (DownloadActivity) getActivity();
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.queue_item_cancellation_confirmation)
	           .setPositiveButton(R.string.ok, this)
	    .setNegativeButton(R.string.cancel, this);
	    return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons share this listener, so the button code picks the action; the negative
		// button falls through and does nothing.
		if( which == DialogInterface.BUTTON_POSITIVE){
			activity.queueController.deleteDownload();
		}
	}
}
