/*
 * Click listener attached to bookmark rows while no action mode is active. A tap passes that row's
 * bookmark to the activity's onBookmarkSelected.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;

import com.beltabex.bookplayer.model.Book;

class BookmarkClickListener implements View.OnClickListener {
    final GotoFragment fragment;
    final Book book;
    final Book.Bookmark bookmark;
    
    BookmarkClickListener(GotoFragment fragment, Book book, Book.Bookmark bookmark) {
        this.fragment = fragment;
        this.book = book;
        this.bookmark = bookmark;
    }
    
    @Override
    public void onClick(View v) {
        fragment.activity.onBookmarkSelected(bookmark);        
    }
    
}
