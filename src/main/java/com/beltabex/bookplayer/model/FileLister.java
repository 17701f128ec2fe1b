/*
 * Finds a book's media and image files on disk and turns the media into tracks and chapters.
 * scanBook checks the folder, walks it recursively with one MediaMetadataRetriever to build a
 * Track per file that reports a duration, then hands the list to Book for sorting and offsets;
 * buildChapters must run afterwards on that sorted list. Extensions are matched on the lower-cased
 * file name, so "Part1.MP3" counts as media.
 */
package com.beltabex.bookplayer.model;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileLister
{
    public static final Pattern MEDIA_PATTERN = Pattern.compile("\\.(mp3|3gp|mp4|m4a|aac|flac|ogg|mkv|wav|m4b)$");
    public static final Pattern IMAGE_PATTERN = Pattern.compile("\\.(jpg|jpeg|gif|png|bmp|webp)$");

    public static void scanBook(Book book) throws BookFileException
    {
        File bookFolder = new File(book.getFolderPath());
        if (!bookFolder.exists())
        {
            throw new BookFileException("Invalid book folder path");
        }
        if (!bookFolder.isDirectory())
        {
            throw new BookFileException("Book folder path does not point to directory");
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        List<Book.Track> trackInfo = new ArrayList<>(100);
        try
        {
            scanDirectory(bookFolder, trackInfo, MEDIA_PATTERN, retriever);
            book.setTracks(trackInfo);
            book.computeTrackOffsets();
        }
        finally
        {
            // The retriever is released even when the scan throws, for example on the mixed-folder
            // rule.
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
    }

    static void buildChapters(Book book)
    {
        String topLevelFolder = book.getFolderPath();
        List<Book.Track> tracks = book.getTracks();

        book.chapters = new ArrayList<>();

        // Group tracks into chapters
        String lastChapterName = "";

        // Tracks directly in the book folder are named by their file name up to the first dot, so
        // "01.intro.mp3" gives "01"; tracks in subfolders take the last folder segment, so
        // "/books/x/Part 2" gives "Part 2".
        Pattern folderPattern = Pattern.compile(".*/([^/]+)$");
        Pattern trackPattern = Pattern.compile("([^\\.]*).*");

        for (int i = 0; i < tracks.size(); i += 1)
        {
            Book.Track track = tracks.get(i);
            String thisChapterName;
            if (topLevelFolder.equals(track.folder))
            {
                Matcher matcher = trackPattern.matcher(track.fileName);
                matcher.matches();
                thisChapterName = matcher.group(1);
            }
            else
            {
                Matcher matcher = folderPattern.matcher(track.folder);
                matcher.matches();
                thisChapterName = matcher.group(1);
            }

            // A chapter starts only where the name differs from the previous track's, so equal
            // names group only while adjacent in sorted order; an empty name matches the initial
            // value and starts no chapter.
            if (!thisChapterName.equals(lastChapterName))
            {
                lastChapterName = thisChapterName;

                Book.Chapter ch = new Book.Chapter();
                ch.firstTrack = track;
                ch.name = lastChapterName;
                book.chapters.add(ch);
            }
        }
    }

    /**
     * Adds the full path of every entry whose lower-cased name matches filePattern, searching
     * subfolders at any depth; a folder whose list returns null adds nothing.
     */
    public static void collectFiles(File rootDir, Pattern filePattern, List<String> files)
    {
        String rootPath = rootDir.getAbsolutePath();
        String[] entries = rootDir.list();
        if (entries != null)
        {
            for (String entry : entries)
            {
                String lowerName = entry.toLowerCase(Locale.US);
                String fullEntry = rootPath + "/" + entry;

                // A matching entry is never recursed into; with files null, matches fall through
                // and are only searched as folders.
                if (filePattern.matcher(lowerName).find() && files != null)
                {
                    files.add(fullEntry);
                }
                else
                {
                    File entryFile = new File(fullEntry);
                    if (entryFile.isDirectory())
                    {
                        collectFiles(entryFile, filePattern, files);
                    }
                }
            }
        }
    }

    public static List<String> listImageFiles(String bookFolderPath) throws BookFileException
    {
        File bookFolder = new File(bookFolderPath);
        if (!bookFolder.exists())
        {
            throw new BookFileException("Invalid book folder path");
        }
        if (!bookFolder.isDirectory())
        {
            throw new BookFileException("Book folder path does not point to directory");
        }

        List<String> images = new ArrayList<>();
        collectFiles(bookFolder, IMAGE_PATTERN, images);
        return images;
    }

    /**
     * Walks one folder in the order File.list returns its entries, appending a Track per media
     * file with a duration and recursing into subfolders. A folder may hold media files or
     * subfolders but not both, and whichever kind comes second throws BookFileException.
     */
    private static void scanDirectory(File directory, List<Book.Track> contents, Pattern filePattern,
                               MediaMetadataRetriever retriever) throws BookFileException
    {
        String dirName = directory.getAbsolutePath();
        boolean hasChildFolder = false;
        boolean hasFiles = false;

        String[] entries = directory.list();
        for (String entry : entries)
        {
            String lowerName = entry.toLowerCase(Locale.US);
            String fullEntry = dirName + "/" + entry;

            if (filePattern.matcher(lowerName).find())
            {
                // Files that the decoder cannot open (corrupt or unreadable) are skipped too.
                try { retriever.setDataSource(fullEntry); } catch (RuntimeException e) { continue; }
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Note: Files without duration will just be skipped
                if (duration != null)
                {
                    // Only files that report a duration count as media for the mixed-folder check.
                    hasFiles = true;
                    if (hasChildFolder)
                    {
                        throw new BookFileException("Media files and folders in the same folder");
                    }

                    Book.Track t = new Book.Track();
                    t.folder = dirName;
                    // METADATA_KEY_DURATION is in milliseconds, so track offsets and the book
                    // total are too.
                    t.duration = Float.parseFloat(duration);
                    t.fileName = entry;
                    String trackNumber = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    // A tag with no number before the first slash makes parseInt throw
                    // NumberFormatException, which ends the whole scan.
                    if (trackNumber != null)
                    {
                        // Tracks without a track-number tag keep 0; a tag "3/12" gives 3.
                        t.trackNumber = Integer.parseInt(trackNumber.split("/")[0]);
                    }
                    contents.add(t);
                }
            }
            else
            {
                File entryFile = new File(fullEntry);
                if (entryFile.isDirectory())
                {
                    if (hasFiles)
                    {
                        throw new BookFileException("Media files and folders in the same folder");
                    }
                    hasChildFolder = true;

                    scanDirectory(entryFile, contents, filePattern, retriever);
                }
            }
        }
    }
}
