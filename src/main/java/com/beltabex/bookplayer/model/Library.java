/*
 * Holds the books and the current one; getBooks returns the live list, not a copy.
 */
package com.beltabex.bookplayer.model;

import java.util.ArrayList;
import java.util.List;

public class Library
{
    private final List<Book> books = new ArrayList<>(10);
    public Book currentBook;

    public List<Book> getBooks()
    {
        return books;
    }
}
