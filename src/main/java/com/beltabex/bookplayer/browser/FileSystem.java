package com.beltabex.bookplayer.browser;

/**
 * A tree of folders and files, such as the device storage or a Dropbox account, as the browsers
 * see it.
 */
public interface FileSystem
{
    /**
     * Returns the entry at the given path, or null when there is none.
     */
    FileSystemEntry getEntry(String path) throws DirectoryLoadException;

    interface FileSystemEntry
    {
        /**
         * Callers check this before listing; whether a file entry can list children is not set by
         * this interface.
         */
        boolean isDirectory();

        String getName();

        String getPath();

        String getDisplayName();

        boolean isAudio();

        boolean isImage();

        /**
         * Like listChildren, finding the parent can mean loading a directory, so it can fail with
         * DirectoryLoadException.
         */
        FileSystemEntry getParent() throws DirectoryLoadException;

        /**
         * May return null, and may hold null elements.
         */
        FileSystemEntry[] listChildren() throws DirectoryLoadException;

        /**
         * The children without null elements; an empty array when there are none.
         */
        FileSystemEntry[] getChildren() throws DirectoryLoadException;
    }
}
