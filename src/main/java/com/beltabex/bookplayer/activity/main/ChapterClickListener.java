/*
 * Click listener on chapter rows, which populateList builds only outside selection mode. A tap
 * hands the row's chapter to the activity's onChapterSelected.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;

import com.beltabex.bookplayer.model.Book;

class ChapterClickListener implements View.OnClickListener {
    final GotoFragment fragment;
    final Book book;
    final Book.Chapter chapter;
    
    ChapterClickListener(GotoFragment fragment, Book book, Book.Chapter chapter) {
        this.fragment = fragment;
        this.book = book;
        this.chapter = chapter;
    }
    
    
    @Override
    public void onClick(View v) {
        fragment.activity.onChapterSelected(chapter);                
    }
}
