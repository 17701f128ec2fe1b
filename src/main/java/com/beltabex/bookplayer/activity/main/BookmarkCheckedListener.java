/*
 * Check-box listener on a bookmark row in selection mode. It stores the new checked state in the
 * fragment's selected flags at the row's bookmark index, then calls updateSelectionMode, which may
 * end the mode or swap the menu.
 */
package com.beltabex.bookplayer.activity.main;

import android.widget.CompoundButton;

import com.beltabex.bookplayer.model.Book;

class BookmarkCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final GotoFragment fragment;
    final int position; 
    final Book book;
    
    BookmarkCheckedListener(GotoFragment fragment, int position, Book book) {
        this.fragment = fragment;
        this.position = position;
        this.book = book;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.selected[position] = isChecked;
        fragment.updateSelectionMode(book, fragment.inflater);            
    }
}
