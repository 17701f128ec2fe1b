package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.v2.files.Metadata;
import com.beltabex.bookplayer.text.NaturalOrder;

import java.util.Comparator;

/**
 * Orders Dropbox entries by the natural order of getPathLower(); the queue reference is stored but not used
 * in the comparison.
 */
class DropboxEntryComparator implements Comparator {
	final DropboxBookDownloadQueue queue;

	DropboxEntryComparator(DropboxBookDownloadQueue queue) {
		this.queue = queue;
	}

	@Override
	public int compare(Object o1, Object o2) {

		// Raw Comparator; passing anything other than Metadata throws ClassCastException.
		return compareByName((Metadata) o1,
				(Metadata) o2);

	}

	public int compareByName(Metadata a, Metadata b) {
		return NaturalOrder.compare((a).getPathLower(), (b)
				.getPathLower());
	}

}
