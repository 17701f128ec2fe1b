/*
 * Base file system whose entries classify themselves by lowercase filename extension, fall back to
 * the root name for display when they have no name, and hand out child arrays with the null slots
 * removed.
 */
package com.beltabex.bookplayer.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractFileSystem implements FileSystem
{
    private String rootName;

    public abstract class FileEntry implements FileSystem.FileSystemEntry
    {
        private String getExtension()
        {
            String name = getName();
            String result = "";
            // The extension keeps its dot and is lowercased, so "Track.MP3" gives ".mp3", and a
            // name with no dot matches neither list.
            int pos = name.lastIndexOf('.');
            if (pos >= 0)
            {
                result = name.substring(pos).toLowerCase();
            }
            return result;
        }

        public boolean isAudio()
        {
            return audioExtensions.contains(getExtension());
        }

        @Override
        public boolean isImage()
        {
            return imageExtensions.contains(getExtension());
        }

        public String getDisplayName()
        {
            String result = getName();
            // A null or empty name shows the rootName passed to the constructor.
            if (result == null || result.isEmpty())
            {
                result = rootName;
            }
            return result;
        }

        public FileSystem.FileSystemEntry[] getChildren() throws DirectoryLoadException
        {
            List<FileSystem.FileSystemEntry> result = new ArrayList<FileSystem.FileSystemEntry>();
            FileSystem.FileSystemEntry[] children = listChildren();
            // A null listing yields an empty array rather than null, and null children are
            // skipped.
            if (children != null)
            {
                for (FileSystem.FileSystemEntry child : children)
                {
                    if (child != null)
                    {
                        result.add(child);
                    }
                }
            }
            return result.toArray(new FileSystem.FileSystemEntry[result.size()]);
        }
    }

    public AbstractFileSystem(String _rootName)
    {
        rootName = _rootName;
    }

    /**
     * Matched against the dot-prefixed lowercase extension; any other extension is neither audio
     * nor image.
     */
    private static final List<String> audioExtensions = Arrays.asList(".aac", ".flac", ".3gp", ".mp4", ".m4a", ".m4b", ".ts",
            ".mp3", ".mid", ".ogg"
            , ".wav");
    private static final List<String> imageExtensions = Arrays.asList(".jpg", ".gif", ".png", ".bmp", ".webp");
}
