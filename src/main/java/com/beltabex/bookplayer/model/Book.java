/*
 * Holds one audiobook: its folder, sort orders, duration and position in milliseconds, bookmarks,
 * a softly held cover, and the tracks and chapters found on disk. loadAsync clears loaded and
 * loadError and posts a BookLoadTask to the pipeline handler, which calls load to scan tracks
 * through FileLister, store a first-time duration in the database and group chapters, then sets
 * loaded so the BookReadyCondition polled by WaitForConditionTask releases the listener. Chapter
 * navigation reads the chapters that this loading fills in.
 */
package com.beltabex.bookplayer.model;

import android.graphics.Bitmap;

import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.task.WaitForConditionTask;
import com.beltabex.bookplayer.task.WaitListener;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Book implements Serializable
{
    public int id;
    public String title;
    public String author;

    public String folderPath;
    SortOrder folderSort;
    SortOrder trackSort;
    public int totalDuration;
    public int position;
    public int furthestPosition;


    private SoftReference<Bitmap> coverRef;
    public String status;
    public List<Bookmark> bookmarks;
    /**
     * seekTime, seekForward and previousPosition describe the last large jump seen by setPosition;
     * seekTime is 0 when the latest change was not such a jump.
     */
    public long seekTime;
    public boolean seekForward;
    public int previousPosition;
    /**
     * When set, the next setPosition call is not treated as a jump, and that call clears it.
     */
    public boolean seekPending;
    public boolean loaded;
    public Exception loadError;
    public static String STATE_PRELIMINARY = "Preliminary";
    public static String STATE_ACTIVE = "Active";
    public static String STATUS_REMOVED = "Removed";
    public List<Chapter> chapters;
    private final AppPreferences preferences;


    private List<Track> tracks;

    public enum SortOrder {NAME, TAG, SMART}

    PipelineThread pipeline = PipelineThread.getInstance();

    public Book(int id, String title, String author, String folderPath, SortOrder folderSort,
                SortOrder trackSort, int totalDuration, int position, int furthestPosition,
                Bitmap coverImage, String status)
    {
        this.id = id;
        this.title = title;
        this.author = author;
        this.folderPath = folderPath;
        this.folderSort = folderSort;
        this.trackSort = trackSort;
        this.totalDuration = totalDuration;
        this.position = position;
        this.furthestPosition = furthestPosition;
        this.coverRef = new SoftReference<Bitmap>(coverImage);
        this.status = status;

        bookmarks = new ArrayList<>();
        preferences = AppPreferences.getInstance(null);
    }

    public Bookmark addBookmark(int position, String title)
    {
        // bookmarks is kept sorted by position, so the first bookmark past the new position gives
        // the insertion point i; its id becomes next and the id of the bookmark before it prev,
        // with -1 meaning no neighbour.
        int next = -1;
        int i = 0;
        while (i < bookmarks.size())
        {
            if (bookmarks.get(i).position > position)
            {
                next = bookmarks.get(i).id;
                break;
            }
            i += 1;
        }

        int prev = -1;
        int prevIndex = i - 1;
        if (prevIndex >= 0)
        {
            prev = bookmarks.get(prevIndex).id;
        }

        int last = prevIndex >= 0 ? 1 : 0;
        int first = i >= bookmarks.size() ? 0 : 1;

        // Pick a random id that differs from the ids of the neighbouring bookmarks
        int possibleValues = 3 - last - first;
        // Ids come from 0, 1 and 2 minus the neighbours' ids, and bid picks the n-th free value:
        // with prev 0 and next 2, possibleValues is 1, bid is 0, and the loop skips 0 and returns
        // 1; with no neighbours, a bid of 0, 1 or 2 is returned unchanged.
        int bid = (int)(possibleValues * Math.random());
        i = -1;
        while (true)
        {
            i += 1;
            if (i == prev || i == next)
            {
                continue;
            }

            bid -= 1;
            if (bid < 0)
            {
                break;
            }
        }

        Bookmark bm = new Bookmark(position, title, i);
        bookmarks.add(bm);
        sortBookmarks();
        return bm;
    }

    public Bookmark findBookmark(int position)
    {
        for (Bookmark bm : bookmarks)
        {
            if (bm.position == position)
            {
                return bm;
            }
        }
        return null;
    }

    public int indexOfBookmark(int position)
    {
        Bookmark bm = findBookmark(position);
        return bm != null ? bookmarks.indexOf(bm) : -1;
    }

    public String getFolderPath()
    {
        return folderPath;
    }

    /**
     * Reloads the cover from the database when the soft reference has been cleared or the bitmap
     * recycled, and caches it again.
     */
    public Bitmap getCover()
    {
        Bitmap bmp = coverRef.get();
        if (bmp == null || bmp.isRecycled())
        {
            BookDatabase db = BookDatabase.getInstance(null);
            bmp = db.getCoverImage(id);
            setCover(bmp);
        }

        return bmp;
    }

    public int getTotalDuration()
    {
        return totalDuration;
    }

    public SortOrder getTrackSort()
    {
        return trackSort;
    }

    public SortOrder getFolderSort()
    {
        return folderSort;
    }

    /**
     * Returns the start of the first chapter beginning after the current position, or the total
     * duration when none does; with chapters at 0, 60000 and 120000 and position 60000, it gives
     * 120000.
     */
    public int getNextChapterPosition()
    {
        int i = 0;
        while (i < chapters.size())
        {
            if (chapters.get(i).firstTrack.startOffset > position)
            {
                break;
            }
            i += 1;
        }
        return (i == chapters.size() ? getTotalDuration() : (int)chapters.get(i).firstTrack.startOffset);
    }

    /**
     * The 2000 ms margin sends a position within two seconds after a chapter start to the previous
     * chapter: with chapters at 0 and 60000, position 61000 returns 0, while 65000 returns 60000.
     */
    public int getPreviousChapterPosition()
    {
        int i = 0;
        while (i < chapters.size() && chapters.get(i).firstTrack.startOffset < position - 2000)
            i += 1;

        return (i == 0 ? 0 : (int)chapters.get(i-1).firstTrack.startOffset);
    }

    public List<Track> getTracks()
    {
        return tracks;
    }

    public void load() throws BookFileException
    {
        int oldDuration = totalDuration;
        FileLister.scanBook(this);
        // A duration of 0 is taken as never stored, so only the first load writes the scanned
        // total to the database.
        if (oldDuration == 0)
        {
            BookDatabase db = BookDatabase.getInstance(null);
            db.updateDuration(id, totalDuration);
        }
        // Chapters come after scanBook because they group the sorted track list it sets.
        FileLister.buildChapters(this);
    }

    public void loadAsync(WaitListener listener)
    {
        // Flags are reset before posting so the waiting condition cannot see loaded left over from
        // an earlier load.
        loadError = null;
        loaded = false;
        pipeline.getHandler().post(new BookLoadTask(this));
        new WaitForConditionTask(listener, new BookReadyCondition(this)).execute(new Integer[0]);
    }

    public void setCover(Bitmap bmp)
    {
        coverRef = new SoftReference<Bitmap>(bmp);
    }

    public void setTrackSort(SortOrder sort)
    {
        this.trackSort = sort;
    }

    public void setPosition(int newPosition)
    {
        int seekAmount = newPosition - position;
        // A jump is a change of more than twice the fast-forward step forward or twice the rewind
        // step back; with a 30-second step the forward threshold is 60000 ms.
        if (!seekPending && (seekAmount > preferences.deltaFFSec * 2 * 1000 || seekAmount < preferences.deltaRewindSec * -2 * 1000))
        {
            previousPosition = position;
            seekTime = System.currentTimeMillis();
            seekForward = seekAmount > 0;
        }
        else
        {
            seekTime = 0;
        }
        seekPending = false;

        // furthestPosition takes the position being left, so the new position counts toward it
        // only on the next call.
        furthestPosition = Math.max(furthestPosition, position);
        position = newPosition;
    }

    public void setTracks(List<Track> tracks)
    {
        this.tracks = tracks;
    }

    public static class Track
    {
        public String folder;
        public String fileName;
        int trackNumber;
        public float duration;
        public float startOffset;
        public float endOffset;
    }

    public static class Chapter
    {
        public Track firstTrack;
        public String name;
    }

    public static class Bookmark
    {
        public int position;
        public String title;
        public int id;

        public Bookmark(int position, String title, int id)
        {
            this.position = position;
            this.title = title;
            this.id = id;
        }
    }

    private void sortBookmarks()
    {
        Collections.sort(bookmarks, new BookmarkComparator(this));
    }

    /**
     * Sorts tracks with TrackComparator and lays them end to end: durations 1000.4 and 2000.3 give
     * offsets 0 to 1000.4 and 1000.4 to 3000.7, and totalDuration rounds to 3001.
     */
    void computeTrackOffsets()
    {
        Collections.sort(tracks, new TrackComparator(this));
        float offset = 0;
        for (int i = 0; i < tracks.size(); i += 1)
        {
            Book.Track t = tracks.get(i);
            t.startOffset = offset;
            offset += t.duration;
            t.endOffset = offset;
        }

        totalDuration = (int)(offset + 0.5F);
    }
}
