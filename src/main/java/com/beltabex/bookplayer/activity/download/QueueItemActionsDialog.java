/*
 * Lists the actions for a queue item, using the state name put in the arguments by
 * QueueItemClickListener. Each menu and the Cancel button report to the activity's
 * queueController.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.download.ImportState;

/**
 * Simple dialog listing the available actions for a file involved in the download process
 */
public class QueueItemActionsDialog extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// valueOf needs an exact enum name, as toString provides on the sending side.
		ImportState state = ImportState.valueOf(getArguments().getString("state"));
		DownloadActivity activity = (DownloadActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each of ACTIVE, PAUSED and FAILED has its own action array; any other state shows only
		// the Cancel button.
		if( state == ImportState.ACTIVE)
			builder.setItems(R.array.queue_active_item_actions, activity.queueController);
		else if( state == ImportState.PAUSED)
			builder.setItems(R.array.queue_paused_item_actions, activity.queueController);
		else if( state == ImportState.FAILED)
			builder.setItems(R.array.queue_failed_item_actions, activity.queueController);
		// The negative button also goes to queueController, which then receives BUTTON_NEGATIVE as
		// the index.
		builder.setNegativeButton(R.string.cancel, activity.queueController)
		.create();                  
		return builder.create();
	}
}
