/*
 * Orders bookmarks by ascending position by subtracting positions, so one at 5000 sorts before one
 * at 9000.
 */
package com.beltabex.bookplayer.model;

import java.util.Comparator;

class BookmarkComparator implements Comparator
{
    final Book book;

    BookmarkComparator(Book book)
    {
        this.book = book;
    }

    @Override
    public int compare(Object object, Object object1)
    {
        return compareBookmarks((Book.Bookmark)object, (Book.Bookmark)object1);
    }

    public int compareBookmarks(Book.Bookmark bookmark, Book.Bookmark otherBookmark)
    {
        return bookmark.position - otherBookmark.position;
    }
}
