/*
 * Checked exception for a book folder that cannot be scanned, carrying a message.
 */
package com.beltabex.bookplayer.model;

public class BookFileException extends Exception
{
    public BookFileException(String string)
    {
        super(string);
    }
}
