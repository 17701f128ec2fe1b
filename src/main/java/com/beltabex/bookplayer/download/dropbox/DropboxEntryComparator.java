package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.e.b.af;
import com.beltabex.bookplayer.text.NaturalOrder;

import java.util.Comparator;

/**
 * Orders Dropbox entries by the natural order of d(); the queue reference is stored but not used
 * in the comparison.
 */
class DropboxEntryComparator implements Comparator {
	final DropboxBookDownloadQueue queue;

	DropboxEntryComparator(DropboxBookDownloadQueue q) {
		queue = q;
	}

	@Override
	public int compare(Object o1, Object o2) {

		// Raw Comparator; passing anything other than af throws ClassCastException.
		return compareByName((af) o1,
				(af) o2);

	}

	public int compareByName(af a, af b) {
		return NaturalOrder.compare((a).d(), (b)
				.d());
	}

}
