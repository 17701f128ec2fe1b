/*
 * Long-press listener on a bookmark row. It marks that bookmark selected and calls
 * updateSelectionMode, which starts the action mode on the first selection.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;

import com.beltabex.bookplayer.model.Book;

class BookmarkLongClickListener implements View.OnLongClickListener {
    final GotoFragment fragment;
    final int position; 
    final Book book;
    
    BookmarkLongClickListener(GotoFragment fragment, int position, Book book) {
        this.fragment = fragment;
        this.position = position;
        this.book = book;
    }

    @Override
    public boolean onLongClick(View v) {
        fragment.selected[position] = true;
        fragment.updateSelectionMode(book, fragment.inflater);
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }    
}
