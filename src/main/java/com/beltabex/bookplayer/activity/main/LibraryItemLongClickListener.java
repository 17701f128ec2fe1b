/*
 * Opens the details of a long-pressed book, mapping the list position to the book at that index in
 * the activity's library. It returns true so the long press is consumed.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;
import android.widget.AdapterView;

class LibraryItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final LibraryFragment libraryFragment;

	LibraryItemLongClickListener(LibraryFragment libraryFragment) {
		this.libraryFragment = libraryFragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView,
			View selectedView, int pos, long id) {
		((BookPlayerActivity) libraryFragment.getActivity())
				.openBookDetails(((BookPlayerActivity) libraryFragment
						.getActivity()).getCurrentBook().getBooks().get(pos).id);
		return true;
	}
}
