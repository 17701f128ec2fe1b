/*
 * Loads one directory from a FileSystem and turns it into the ordered rows the browser shows. The
 * path constructor resolves the current entry and its parent. load then splits the children into
 * directories and files, sets the audio and smart-sorting flags, and calls buildEntries.
 * buildEntries fills the entries array that the adapter and click listener read, and entries stays
 * null until load runs.
 */
package com.beltabex.bookplayer.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Directory
{
    protected FileSystem fileSystem;
    protected String path;
    protected FileSystem.FileSystemEntry current, parent;
    protected DirectoryEntry[] entries;
    protected final List<FileSystem.FileSystemEntry> directories;
    protected final List<FileSystem.FileSystemEntry> files;
    /**
     * Set by load: hasAudio when any direct file is audio, audioOnly when there is audio and no
     * subdirectory, and smartSortable when each of at least two subdirectories holds audio and no
     * directories, with no audio beside them.
     */
    protected boolean hasAudio;
    protected boolean smartSortable;
    protected boolean audioOnly;

    public static class DirectoryEntry
    {
        private String path;
        private String name;
        private FileType type;

        public String getPath()
        {
            return path;
        }

        public String getName()
        {
            return name;
        }

        public FileType getType()
        {
            return type;
        }

        private DirectoryEntry(String _path, String _name, FileType _type)
        {
            path = _path;
            name = _name;
            type = _type;
        }
    }

    public Directory(FileSystem _fileSystem, String pathIn) throws DirectoryLoadException
    {
        this(_fileSystem);
        path = pathIn;
        current = fileSystem.getEntry(path);
        // A missing path, or one that names a file, falls back to the root entry "/".
        if (current == null || !current.isDirectory())
        {
            current = fileSystem.getEntry("/");
        }
        parent = current.getParent();
    }

    public Directory(FileSystem _fileSystem)
    {
        fileSystem = _fileSystem;
        directories = new ArrayList<FileSystem.FileSystemEntry>();
        files = new ArrayList<FileSystem.FileSystemEntry>();
    }

    public void buildEntries()
    {
        List<DirectoryEntry> entriesList = new ArrayList<DirectoryEntry>();
        // There is no UP row when current has no parent.
        if (parent != null)
        {
            entriesList.add(new DirectoryEntry(parent.getPath(), parent.getDisplayName(), FileType.UP));
        }
        entriesList.add(new DirectoryEntry(current.getPath(), current.getDisplayName(), FileType.CURRENT));
        // Both lists are sorted by name ignoring case before rows are built, so directories come
        // first in alphabetical order, then files.
        Collections.sort(directories, new DirectoryNameComparator(this));
        Collections.sort(files, new FileNameComparator(this));
        for (FileSystem.FileSystemEntry entry : directories)
        {
            entriesList.add(new DirectoryEntry(entry.getPath(), entry.getDisplayName(), FileType.DIR));
        }
        for (FileSystem.FileSystemEntry entry : files)
        {
            boolean isAudio = entry.isAudio();
            boolean isImage = entry.isImage();
            // Files that are neither audio nor image get no row; for example, with a parent,
            // directories B and a, and files x.mp3, y.txt and z.jpg, the rows are UP, CURRENT, a,
            // B, x.mp3, z.jpg.
            if (isAudio || isImage)
            {
                entriesList.add(new DirectoryEntry(entry.getPath(), entry.getDisplayName(), isAudio ? FileType.AUDIO : FileType.IMAGE));
            }
        }
        entries = new DirectoryEntry[entriesList.size()];
        entriesList.toArray(entries);
    }

    public void load() throws DirectoryLoadException
    {
        // Starts true and is cleared by any of the rules below that rule smart sorting out.
        smartSortable = true;
        for (FileSystem.FileSystemEntry entry : current.getChildren())
        {
            if (entry.isDirectory())
            {
                directories.add(entry);
            }
            else
            {
                files.add(entry);
                if (entry.isAudio())
                {
                    hasAudio = true;
                }
            }
        }
        if (hasAudio)
        {
            smartSortable = false;
            if (directories.size() == 0)
            {
                audioOnly = true;
            }
        }
        else
        {
            // No audio and zero or one subdirectory is never smart sortable.
            if (directories.size() <= 1)
            {
                smartSortable = false;
            }
            else
            {
                if (smartSortable)
                {
                    if (directories.size() > 1)
                    {
                        // Smart sorting needs every subdirectory to hold audio files and no further directories
                        for (FileSystem.FileSystemEntry dir : directories)
                        {
                            // Reads each subdirectory's children, so this check costs one extra
                            // listing per subdirectory and may throw DirectoryLoadException.
                            FileSystem.FileSystemEntry[] subEntries = dir.getChildren();
                            boolean hasDirectory = false;
                            boolean hasAudioFile = false;
                            for (FileSystem.FileSystemEntry subEntry : subEntries)
                            {
                                if (subEntry.isDirectory())
                                {
                                    hasDirectory = true;
                                    break;
                                }
                                else
                                {
                                    if (subEntry.isAudio())
                                    {
                                        hasAudioFile = true;
                                    }
                                }
                            }
                            // A subdirectory that holds a directory, or holds no audio, ends the
                            // check with smartSortable false; subdirectories holding only mp3
                            // files keep it true.
                            if (hasDirectory || !hasAudioFile)
                            {
                                smartSortable = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        buildEntries();
    }

    public DirectoryEntry[] getEntries()
    {
        return entries;
    }

    public boolean isAudioOnly()
    {
        return audioOnly;
    }

    public boolean isSmartSortable()
    {
        return smartSortable;
    }

    public String getCurrentName()
    {
        return current.getDisplayName();
    }

    public String getCurrentPath()
    {
        return current.getPath();
    }

    public String getParentPath()
    {
        // Null when no parent was found.
        return parent != null ? parent.getPath() : null;
    }
}
