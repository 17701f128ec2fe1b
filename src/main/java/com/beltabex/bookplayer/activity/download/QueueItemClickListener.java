package com.beltabex.bookplayer.activity.download;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.beltabex.bookplayer.download.ImportState;

/**
 * Click listener which issues the dialog to handle the download item selected by the user 
 *
 */
public class QueueItemClickListener implements AdapterView.OnItemClickListener{

	// Currently selected item
	QueueItem selectedItem;
	private DownloadActivity activity;

	public QueueItemClickListener(DownloadActivity activity){
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The controller keeps this item as the target of the dialogs' actions.
		selectedItem = (QueueItem)(((QueueAdapter)parent.getAdapter()).getItem(position));
		// Pass currently selected item to the common controller
		activity.queueController.setEntry(selectedItem);
		ImportState state = selectedItem.getState();
		// Finished, in-library or deleting items have no actions, so no dialog opens.
		if( state != ImportState.COMPLETED &&
				state != ImportState.LIBRARY &&
				state != ImportState.TO_BE_DELETED){
			QueueItemActionsDialog dialog = new QueueItemActionsDialog();
			Bundle args = new Bundle();
			// The state goes as its enum name so the dialog can rebuild it with valueOf after
			// recreation.
			args.putString("state", state.toString());
			dialog.setArguments(args);
			dialog.show(activity.getFragmentManager(),"queueActions");
		}
	}
}
