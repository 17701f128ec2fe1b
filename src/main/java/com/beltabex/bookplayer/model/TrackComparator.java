/*
 * Orders tracks first by folder, using NaturalOrder.compare when the book's folder sort is SMART
 * and case-insensitive comparison otherwise, then within one folder by the book's track sort. The
 * sort orders are read from the book on each comparison, so changing them takes effect on the next
 * sort in computeTrackOffsets.
 */
package com.beltabex.bookplayer.model;

import com.beltabex.bookplayer.text.NaturalOrder;

import java.util.Comparator;

class TrackComparator implements Comparator
{
    final Book book;

    TrackComparator(Book book)
    {
        this.book = book;
    }

    @Override
    public int compare(Object object, Object object1)
    {
        return compareTracks((Book.Track)object, (Book.Track)object1);
    }

    public int compareTracks(Book.Track track, Book.Track other)
    {
        int result = 0;
        if (book.folderSort == Book.SortOrder.SMART)
        {
            result = NaturalOrder.compare(track.folder, other.folder);
        }
        else
        {
            result = track.folder.compareToIgnoreCase(other.folder);
        }
        if (result == 0)
        {
            switch (book.trackSort)
            {
                default:
                    break;

                case SMART:
                    result = NaturalOrder.compare(track.fileName, other.fileName);
                    break;

                case NAME:
                    result = track.fileName.compareToIgnoreCase(other.fileName);
                    break;

                case TAG:
                    // TAG compares track-number tags, where untagged tracks hold 0 and so come
                    // first; equal numbers fall back to NaturalOrder.compare on file names.
                    result = track.trackNumber - other.trackNumber;
                    if (result == 0)
                    {
                        result = NaturalOrder.compare(track.fileName, other.fileName);
                    }
                    break;
            }
        }
        return result;
    }
}
