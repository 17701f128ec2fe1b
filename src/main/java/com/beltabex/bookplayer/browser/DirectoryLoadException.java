/*
 * Checked exception declared by getChildren, load and the Directory path constructor.
 */
package com.beltabex.bookplayer.browser;

public class DirectoryLoadException extends Exception
{
    public DirectoryLoadException()
    {
        super();
    }

    public DirectoryLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
