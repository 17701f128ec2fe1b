/*
 * Receives a loaded Directory from DirectoryLoadTask, or null when loading failed.
 */
package com.beltabex.bookplayer.browser;

public interface DirectoryListener
{
    void onDirectoryLoaded(Directory result);
}
