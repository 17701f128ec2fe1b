/*
 * Handles taps on the option list for one download queue item. The caller sets the item with
 * setEntry before the list is shown. onClick then picks an action from the tapped index and the
 * item's ImportState, changes the import through BookDatabase, and calls refreshDownloads, which
 * broadcasts the queue and starts DownloadService at attempt 0.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.DialogInterface;

import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadUtils;
import com.beltabex.bookplayer.download.ImportState;
import com.beltabex.bookplayer.download.service.DownloadService;

public class DownloadDialogListener implements DialogInterface.OnClickListener {

	final BookDatabase library;
	private DownloadActivity activity;
	QueueItem entry;
	
	public void setEntry (QueueItem entry) {
		this.entry = entry;
	}
	
	public DownloadDialogListener (DownloadActivity activity) {
		this.activity = activity;
		library = BookDatabase.getInstance(activity);
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	
    	ImportState state = entry.getState();
    	BookDatabase db = BookDatabase.getInstance(activity);
    	 
    	// which is the index of the chosen list item
    	if (which == 1 && 
    			     (state == ImportState.ACTIVE || state == ImportState.PAUSED )) 
    	{
    		DialogInterface.OnClickListener listener = new CancelConfirmListener(this, db);
    		CancelQueueItemDialog newFragment = new CancelQueueItemDialog();
    		newFragment.show(activity.getFragmentManager(), "confirmCancellation");
    	} 
    	else if (which == 0 && state == ImportState.FAILED)
    	{
    		db.cancelImport(entry.getOrder());
    		refreshDownloads();
    	}
    	else if (which == 0) 
    	{
    		// Index 0 toggles the item: ACTIVE is paused and PAUSED is resumed, while LIBRARY
    		// items change nothing but still trigger the refresh below.
    		if (state == ImportState.ACTIVE) {
    			db.pauseImport(entry.getOrder());
    		} else if (state == ImportState.PAUSED) {
    			db.resumeImport(entry.getOrder());
    		} else if (state == ImportState.LIBRARY) { 
    			// do nothing 
    		}
    		refreshDownloads();
		}
    }
    
    public void deleteDownload() {
    	library.cancelImport(entry.getOrder());
		refreshDownloads();
    }
    
    final void refreshDownloads() {
		DownloadUtils.sendQueueBroadcast(activity);
		DownloadService.startWithAttempt(activity, 0);
	}
}
