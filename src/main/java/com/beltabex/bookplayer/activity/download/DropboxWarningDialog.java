package com.beltabex.bookplayer.activity.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

/**
 * A dialog extension to warn the user in case he/she's using a phone which is not compatible with
 * Dropbox API class 2+
 * 
 */
public class DropboxWarningDialog extends DialogFragment{

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DownloadActivity activity = (DownloadActivity)getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dropbox_api_2);
		// The first create result is discarded; the dialog returned is built below.
		builder.setPositiveButton(R.string.ok, activity.dropboxConnectListener)
		.create();
		return builder.create();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		DownloadActivity activity = (DownloadActivity)getActivity();
		// Dismissing the warning behaves like pressing OK: the Dropbox connection still starts.
		activity.dropboxConnectListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
	}
}
