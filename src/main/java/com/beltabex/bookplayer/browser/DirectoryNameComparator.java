/*
 * Orders directory entries by name, ignoring case, for Directory.buildEntries.
 */
package com.beltabex.bookplayer.browser;

import java.util.Comparator;

class DirectoryNameComparator implements Comparator
{
    final Directory owner;

    DirectoryNameComparator(Directory _owner)
    {
        owner = _owner;
    }

    public int compare(Object o1, Object o2)
    {
        return compareNames((FileSystem.FileSystemEntry)o1, (FileSystem.FileSystemEntry)o2);
    }

    public int compareNames(FileSystem.FileSystemEntry o1, FileSystem.FileSystemEntry o2)
    {
        // Names that differ only in case compare as zero, so such directories keep their listed
        // order under the stable Collections.sort.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
