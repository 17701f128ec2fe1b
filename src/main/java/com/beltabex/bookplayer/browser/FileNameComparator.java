/*
 * Orders file entries by name, ignoring case, before Directory.buildEntries turns them into rows.
 */
package com.beltabex.bookplayer.browser;

import java.util.Comparator;

class FileNameComparator implements Comparator
{
    final Directory directory;

    FileNameComparator(Directory _directory)
    {
        directory = _directory;
    }

    public int compare(Object o1, Object o2)
    {
        return compareNames((FileSystem.FileSystemEntry)o1, (FileSystem.FileSystemEntry)o2);
    }

    public int compareNames(FileSystem.FileSystemEntry o1, FileSystem.FileSystemEntry o2)
    {
        // Names that differ only in case compare as zero, so such files keep their listed order in
        // the stable sort.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
