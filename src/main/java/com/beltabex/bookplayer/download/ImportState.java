package com.beltabex.bookplayer.download;

import android.content.Context;
import android.content.res.Resources;

import com.beltabex.bookplayer.R;

/**
 * State of an Import record in the Download Queue.
 *
 */
public enum ImportState {
	/**
	 * Arguments are isFinal, rank and labelIndex. PRELIMINARY and TO_BE_DELETED share label 0 and
	 * rank -1.
	 */
	PRELIMINARY(false, -1, 0),
	/**
	 * This import is currently being downloaded.
	 */
	ACTIVE(false, 10, 1),
	/**
	 * This import is a completed download.
	 */
	COMPLETED(false, 10, 1),
	/**
	 * Last attempt to download this item failed.
	 */
	FAILED(true, 20, 2),
	/**
	 * Download has completed and been placed into the library
	 */
	LIBRARY(true, 30, 3),
	/**
	 * This import has been paused.
	 */
	PAUSED(false, 10, 4),
	/**
	 * This import has been marked for deletion.
	 */
	TO_BE_DELETED(false, -1, 0);
	
	private int rank;
	private boolean isFinal;
	private int labelIndex;

	ImportState(boolean isFinal, int rank, int labelIndex) {
		this.isFinal = isFinal;
		this.rank = rank;
		this.labelIndex = labelIndex;
	}
	
	/**
	 * Gives 'ACTIVE','PAUSED','COMPLETED','TO_BE_DELETED' for use in an SQL list. It is built from
	 * name(), so renaming a constant changes the text.
	 */
	public static String toSqlList() {
		StringBuilder builder = new StringBuilder();
		builder.append("'");
		builder.append(ImportState.ACTIVE.name());
		builder.append("','");
		builder.append(ImportState.PAUSED.name());
		builder.append("','");
		builder.append(ImportState.COMPLETED.name());
		builder.append("','");
		builder.append(ImportState.TO_BE_DELETED.name());
		builder.append("'");
		return builder.toString();
	}
	
	public String getLabel(Context context) {
		Resources res = context.getResources();
		String labels[] = res.getStringArray(R.array.download_queue_item_states);
		// labelIndex must stay below the length of the download_queue_item_states array.
		return labels[labelIndex];
	}
	
	public int getRank() {
		return rank;
	}
}
