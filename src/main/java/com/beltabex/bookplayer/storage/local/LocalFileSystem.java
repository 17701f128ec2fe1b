/*
 * Presents the device's files as a browsable FileSystem, with each LocalEntry wrapping a
 * java.io.File. Besides navigation, scan walks an entry's folder tree once to gather book details:
 * the summed duration of every audio file the decoder can open, the image file with the most
 * bytes, and artist and album from the first openable audio file, falling back to ID3v2 and then
 * ID3v1 tags for MP3 files. Results stay in the fields of the entry scan was called on and are
 * read through its getters.
 */
package com.beltabex.bookplayer.storage.local;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.beltabex.bookplayer.browser.AbstractFileSystem;
import com.beltabex.bookplayer.browser.FileSystem;

import java.io.File;
import java.io.IOException;

public class LocalFileSystem extends AbstractFileSystem
{
    public LocalFileSystem(String name) { super(name); }

    @Override
    public FileSystem.FileSystemEntry getEntry(String path)
    {
        return new LocalEntry(new File(path));
    }

    public class LocalEntry extends FileEntry
    {
        File file;

        // Set once the tags of the first media file have been read
        boolean tagsRead;

        private float totalDuration;

        private String album;

        /**
         * Image file with the greatest length in bytes found by scan, or null when none was found.
         */
        private File longestFile;

        public String getAlbum()
        {
            return album;
        }

        /**
         * Artist and album stay null and the total 0 until scan has run.
         */
        public String getArtist() { return artist; }

        private String artist;

        public float getTotalDuration()
        {
            return totalDuration;
        }

        public LocalEntry(File file)
        {
            this.file = file;
        }

        @Override public boolean isDirectory()
        {
            // A folder that cannot be listed, for example one without read permission, counts as
            // not a directory, so listChildren returns null for it.
            return file.isDirectory() && file.list() != null;
        }

        @Override public String getName()
        {
            return file.getName();
        }

        @Override public String getPath()
        {
            return file.getAbsolutePath();
        }

        @Override public FileSystem.FileSystemEntry getParent()
        {
            File parentFile = file.getParentFile();
            return parentFile == null ? null : new LocalEntry(parentFile);
        }

        @Override public FileSystem.FileSystemEntry[] listChildren()
        {
            FileSystem.FileSystemEntry[] ret = null;
            if (isDirectory())
            {
                File[] files = file.listFiles();
                ret = new LocalEntry[files.length];
                for (int i = 0; i < files.length; i++)
                {
                    ret[i] = new LocalEntry(files[i]);
                }
            }
            return ret;
        }

        /**
         * Scanning adds to the current totals, so a second call counts every duration again and
         * keeps the tags already read.
         */
        public void scan()
        {
            readMetadata(this);
        }

        /**
         * Recursion calls readMetadata on this same entry with the child as argument, so the child
         * only chooses which folder is listed while every total, the chosen image and the tags
         * accumulate in the entry scan was called on.
         */
        private void readMetadata(LocalEntry entry)
        {
            // Each level of recursion opens its own retriever and releases it after its loop.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileSystem.FileSystemEntry[] children = entry.listChildren();
            for (FileSystem.FileSystemEntry child : children)
            {
                LocalFileSystem.LocalEntry localChild = (LocalFileSystem.LocalEntry)child;
                String path = localChild.getPath();
                if (child.isDirectory())
                {
                    readMetadata(localChild);
                }
                else
                {
                    if (localChild.isImage())
                    {
                        if (longestFile == null || longestFile.length() < localChild.file.length())
                        {
                            longestFile = localChild.file;
                        }
                    }

                    if (localChild.isAudio())
                    {
                        // A file that the decoder cannot open (corrupt or unreadable) adds nothing.
                        try { retriever.setDataSource(path); } catch (RuntimeException e) { continue; }
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (duration != null)
                        {
                            totalDuration += Float.parseFloat(duration);
                        }

                        // tagsRead is set once the first audio file has opened, so later files
                        // never change the tags, even when this one had none.
                        if (!tagsRead)
                        {
                            tagsRead = true;
                            // Missing tags fall back in order: artist from the artist tag, then
                            // the album-artist tag; album from the album tag.
                            if (artist == null || artist.isEmpty())
                            {
                                String artistTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                if (artistTag == null)
                                {
                                    artistTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                                }
                                artist = artistTag;
                            }

                            if (album == null || album.isEmpty())
                            {
                                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                            }

                            // Only MP3 files whose tags still lack an album or artist are read
                            // again with mp3agic; a null or empty value counts as missing at each
                            // step.
                            if ((album == null || album.isEmpty() || (artist == null || artist.isEmpty()))
                                && path.toLowerCase().endsWith(".mp3"))
                            {
                                try
                                {
                                    final Mp3File mp3 = new Mp3File(path);
                                    if (mp3.hasId3v2Tag())
                                    {
                                        // ID3v2 fallbacks: album, then title; artist, then album
                                        // artist, composer and original artist.
                                        final ID3v2 id3v2 = mp3.getId3v2Tag();
                                        if (album == null || album.isEmpty())
                                        {
                                            album = id3v2.getAlbum();
                                        }

                                        if (album == null || album.isEmpty())
                                        {
                                            album = id3v2.getTitle();
                                        }

                                        if (artist == null || artist.isEmpty())
                                        {
                                            artist = id3v2.getArtist();
                                        }

                                        if (artist == null || artist.isEmpty())
                                        {
                                            artist = id3v2.getAlbumArtist();
                                        }

                                        if (artist == null || artist.isEmpty())
                                        {
                                            artist = id3v2.getComposer();
                                        }

                                        if (artist == null || artist.isEmpty())
                                        {
                                            artist = id3v2.getOriginalArtist();
                                        }
                                    }

                                    // ID3v1 fills in only what ID3v2 left empty, or everything
                                    // when the file has no ID3v2 tag.
                                    if (album == null || album.isEmpty() || artist == null || artist.isEmpty())
                                    {
                                        if (mp3.hasId3v1Tag())
                                        {
                                            final ID3v1 id3v1 = mp3.getId3v1Tag();
                                            if (album == null || album.isEmpty())
                                            {
                                                album = id3v1.getAlbum();
                                            }

                                            if (artist == null || artist.isEmpty())
                                            {
                                                artist = id3v1.getArtist();
                                            }
                                        }
                                    }
                                }
                                catch (IOException | InvalidDataException | UnsupportedTagException e)
                                {
                                    // A file mp3agic cannot read only logs a warning; the scan
                                    // goes on with the tags found so far.
                                    Log.w("Media Tags", e);
                                }
                            }
                        }
                    }
                }

            }
            try { retriever.release(); } catch (IOException ignored) { }
        }
    }
}
