/*
 * Robolectric tests of how books are found, loaded, ordered into tracks and chapters, and played,
 * plus static helpers that BackgroundPlaybackTest reuses. Two clocks are kept in step:
 * Robolectric's virtual uptime, which drives the media-player shadow and handler delays, and the
 * wall clock, which position ticks read. sync moves the virtual clock up to the wall time elapsed
 * since newProcess, and play, pump and waitFor sleep real time and then call sync. Most tests
 * launch the app on a book saved in BookDatabase and press buttons under buttonsParent by index: 0
 * previous chapter, 1 rewind 15 s, 2 toggle, 3 fast-forward 15 s, 4 next chapter. Others build a
 * Book, call load and check track order, chapters and chapter positions.
 */
package com.beltabex.bookplayer.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryPlaybackTest {

    /** A new install in a new process: the app's singletons of an earlier test are dropped. */
    @org.junit.Before
    public void newProcess() throws Exception {
        Device.newProcess();
        // Both bases are read together right after the new process starts, so sync compares wall
        // and virtual time elapsed from the same moment.
        wall0 = System.currentTimeMillis();
        virt0 = android.os.SystemClock.uptimeMillis();
    }

    /**
     * Wall-clock and virtual-uptime readings at the test's start. A test that moves one clock on
     * its own must shift its base to match.
     */
    static long wall0, virt0;

    /**
     * One clock, as on a device: Robolectric's clock (the decoder, handler delays) is moved on to
     * the wall clock that the pipeline's position ticks read.
     */
    static void sync() {
        // Example: 500 ms of wall time and 300 ms of virtual time since the start gives lag 200,
        // so the looper idles 200 ms. If the virtual clock is ahead, lag is negative and max(0)
        // leaves it where it is.
        long lag = System.currentTimeMillis() - wall0 - (android.os.SystemClock.uptimeMillis() - virt0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, lag)));
    }

    static BookDatabase db() {
        return BookDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A book as the app adds it: Device's folder of tracks. */
    static int book(String title, String author, int... trackMs) throws Exception {
        // The folder is named after the title under the app's files dir, and each trackMs entry is
        // one track's duration.
        return Device.addBook(new File(RuntimeEnvironment.getApplication().getFilesDir(), title), title, author, trackMs);
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls at most 1000 times at 20 ms, about 20 s of wall time. It syncs each time so
        // delayed looper work can run, and the final assert fails if the condition never held.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            sync();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Starts the app and waits until its player has loaded the current book. */
    static ActivityController<BookPlayerActivity> launchLoaded() throws InterruptedException {
        ActivityController<BookPlayerActivity> c = Device.launch();
        PlaybackController player = c.get().playerService.service.player;
        waitFor(() -> player.book != null && player.book.loaded);
        settle();
        return c;
    }

    /** Waits until the app's waiting AsyncTasks queued so far (serial executor) have delivered. */
    static void settle() throws InterruptedException {
        // The flag sits in an array because the anonymous task needs an effectively final holder
        // it can set.
        boolean[] done = new boolean[1];
        new android.os.AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { done[0] = true; }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Lets ms pass on both clocks: the decoder's (Robolectric's) and the wall clock of the position ticks. */
    static void play(int ms) throws InterruptedException {
        // Sleeps in 20 ms steps until ms of wall time have passed, syncing after each step so both
        // clocks advance by ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sync())
            Thread.sleep(20);
        // An extra beat so the tick posted at the end of the interval also runs.
        Thread.sleep(50);
        sync();
    }

    /**
     * Virtual time of the last action whose outcome near checks. It is set by click and by
     * BackgroundPlaybackTest's press, and some tests reset it directly.
     */
    static long clickedAt;

    static void click(BookPlayerActivity a, int button) throws InterruptedException {
        // Recorded before the click so near's window covers all play that follows it.
        clickedAt = android.os.SystemClock.uptimeMillis();
        ((ViewGroup) a.findViewById(R.id.buttonsParent)).getChildAt(button).performClick();
        pump();
    }

    /** Lets what a tap or an event posted run out: the main looper, the pipeline thread. */
    static void pump() throws InterruptedException {
        // Two rounds: work that the first round posts onward, such as the pipeline thread posting
        // back to the main looper, runs in the second.
        Thread.sleep(50);
        sync();
        Thread.sleep(50);
        sync();
    }

    /** A position read while playing: at most the time since the last click later. */
    static void near(int expected, int position) {
        // Example: expected 20000 with 300 ms since the click accepts 19900 to 20400. Earlier than
        // expected is allowed only by 100 ms.
        long since = android.os.SystemClock.uptimeMillis() - clickedAt;
        assertTrue(expected + " ~ " + position, position >= expected - 100 && position <= expected + since + 100);
    }

    static int icon(BookPlayerActivity a) {
        // The resource id of the drawable shown on the player bar's play/pause button.
        return shadowOf(((ImageView) a.findViewById(R.id.ppButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes a silent MP3 (MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz) with an ID3v2 track tag,
     * then registers it with the decoder shadows with the duration and tag mp3agic reads back.
     */
    static File mp3(File f, int frames, String track) throws Exception {
        f.getParentFile().mkdirs();
        // Raw frames go to a side file; mp3agic then saves a tagged copy to f, and the side file
        // is removed.
        File raw = new File(f.getPath() + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // One frame buffer with a fixed four-byte header and zeros after it, written frames
            // times.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x44;
            for (int i = 0; i < frames; i++)
                out.write(frame);
        }
        Mp3File m = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTrack(track);
        m.setId3v2Tag(tag);
        m.save(f.getPath());
        raw.delete();
        // The duration and track tag are read back from the saved file, so the decoder shadows get
        // exactly what mp3agic parses.
        Mp3File back = new Mp3File(f.getPath());
        String path = f.getAbsolutePath();
        int ms = (int) back.getLengthInMilliseconds();
        // The media-player shadow decodes nothing. This entry gives the player this path's
        // duration, and the retriever entries give the duration and CD track number the book load
        // reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
                back.getId3v2Tag().getTrack());
        return f;
    }

    static List<String> names(Book b) {
        List<String> names = new ArrayList<>();
        for (Book.Track t : b.getTracks())
            names.add(t.fileName);
        return names;
    }

    @Test
    public void libraryTabListsBooksAndLoadsTheTappedOne() throws Exception {
        Device.install();
        book("Alpha", "Ann", 3000);
        int beta = book("Beta", "Bob", 2000, 1000);
        // A library entry whose folder has no tracks, used below to get the not-loaded toast.
        db().saveBook(0, "Gone", "Gus", "/sdcard/Gone", 0, "SMART", "SMART",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE);
        BookPlayerActivity a = Device.launch().get();
        assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
        ListView list = (ListView) a.findViewById(R.id.library_grid);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(Device.texts(list).containsAll(java.util.Arrays.asList("Alpha", "Ann", "Beta", "Bob", "Gone")));

        // The row is found by id because this test does not fix the library's order.
        int row = a.getCurrentBook().getBooks().indexOf(a.getCurrentBook().getBooks().stream()
                .filter(b -> b.id == beta).findFirst().get());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        assertEquals(a.getString(R.string.book_loading, "Beta", "Bob"), ShadowToast.getTextOfLatestToast());
        waitFor(() -> a.getCurrentBook().currentBook != null);
        Device.idle();
        assertEquals(beta, a.getCurrentBook().currentBook.id);
        // The tapped book also becomes the database's current book, and the view moves to the
        // player tab, index 1.
        assertEquals(beta, db().loadLibrary().currentBook.id);       // the session's book
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        list = (ListView) a.findViewById(R.id.library_grid);
        TextView title = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.book_title);
        // Back in the library, the loaded book's title uses the current-book colour.
        assertEquals(a.themeManager.colors.currentBookTitleColor, title.getCurrentTextColor());
        int toasts = ShadowToast.shownToastCount();
        // Tapping the book that is already loaded shows no new toast but still switches to the
        // player tab.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);   // the loaded book
        Device.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        list = (ListView) a.findViewById(R.id.library_grid);
        int gone = a.getCurrentBook().getBooks().size() - 1;
        // Searches from the end of the list for the row titled "Gone".
        while (!"Gone".equals(a.getCurrentBook().getBooks().get(gone).title))
            gone--;
        list.performItemClick(list.getAdapter().getView(gone, null, list), gone, 0);
        String notLoaded = a.getString(R.string.book_not_loaded, "Gone", "Gus");
        waitFor(() -> notLoaded.equals(ShadowToast.getTextOfLatestToast()));
        // The failed load leaves Beta as the current book.
        assertEquals(beta, a.getCurrentBook().currentBook.id);
    }

    @Test
    public void tappingThePlayingBookInTheLibraryKeepsItPlaying() throws Exception {
        Device.install();
        db().setCurrentBook(book("Alpha", "Ann", 20000));
        BookPlayerActivity a = launchLoaded().get();
        a.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        click(a, 2);                       // toggle on the player bar: plays
        ListView list = (ListView) a.findViewById(R.id.library_grid);
        // Row 0 is the only book, the one already playing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        pump();
        assertTrue(a.playerService.service.player.playing);
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void playsAcrossTracksAndResumesAfterRestart() throws Exception {
        Device.install();
        int id = book("Alpha", "Ann", 20000, 20000);
        db().setCurrentBook(id);
        BookPlayerActivity a = launchLoaded().get();
        PlaybackController player = a.playerService.service.player;
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
        // The database holds the summed duration once loading finishes: 20000 + 20000.
        assertEquals(40000, db().getBook(id).totalDuration);

        click(a, 2);                       // toggle: plays from the start
        assertTrue(player.playing);
        assertEquals(R.drawable.av_pause_light, icon(a));
        click(a, 3);                       // ff 15 s
        // Fast-forwarding 15 s and then playing 6 s reaches about 21000, past the second track's
        // start at 20000, which is why pos must fall between 20500 and 25000.
        play(6000);                        // across the track boundary at 20 s
        click(a, 2);                       // toggle: pauses
        assertFalse(player.playing);
        int pos = player.getPosition();
        assertTrue("" + pos, pos > 20500 && pos < 25000);
        // The position ticks have saved the position to the database within 1.5 s of the live one.
        assertEquals(pos, db().getBook(id).position, 1500);       // saved by the ticks
        assertEquals(R.drawable.av_play_light, icon(a));
        click(a, 1);                       // rewind 15 s, playing again
        near(pos - 15000, player.getPosition());
        click(a, 0);                       // previous chapter: the start of the first
        near(0, player.getPosition());
        click(a, 4);                       // next chapter
        near(20000, player.getPosition());
        play(1500);
        click(a, 2);
        int saved = db().getBook(id).position;
        assertEquals(player.getPosition(), saved, 1500);

        // Exit ends the session; the database still has the last saved position.
        shadowOf(a).clickMenuItem(R.id.menu_exit);           // restart: Exit, then launch again
        Device.idle();
        assertEquals(saved, db().loadLibrary().currentBook.position);
        a = launchLoaded().get();
        PlaybackController again = a.playerService.service.player;
        // The service keeps its book, whose live position may be up to a second past the saved one (saved as the second changes).
        int stored = a.getCurrentBook().currentBook.position;
        assertEquals(saved, stored, 1000);
        click(a, 2);                       // resumes resumeDeltaSec (2 s) before the stored position
        assertTrue(again.playing);
        // The service read the position in load; play restarts 2000 ms before it.
        near(stored - 2000, again.getPosition());

        // 25 s of virtual time carries playback from about stored - 2000 past the 40000 end.
        // Without the shift in virt0, sync would see a lag of about -25000 and would leave the
        // virtual clock still for the next 25 s of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));   // the book ends
        virt0 += 25000;
        play(50);
        assertFalse(again.playing);
        click(a, 1);                       // rewind within the finished last track plays again
        assertTrue(again.playing);
        // Rewinding from the end at 40000 gives 25000 and plays again.
        near(25000, again.getPosition());
    }

    @Test
    public void nextInALastTrackShorterThanTenSecondsGoesToItsStart() throws Exception {
        Device.install();
        // Tracks start at 0, 9000 and 20000. The last one is 8 s long, shorter than ten seconds.
        int id = book("Short", "Sam", 9000, 11000, 8000);
        db().setCurrentBook(id);
        BookPlayerActivity a = launchLoaded().get();
        PlaybackController player = a.playerService.service.player;
        click(a, 2);                       // plays from the start
        click(a, 4);                       // next: 9 s
        click(a, 4);                       // next: the last track, at 20 s
        // Next in that short last track stays at its start, 20000, instead of moving past the end;
        // the saved position confirms it.
        click(a, 4);                       // next past the end: the last track's start
        near(20000, player.getPosition());
        click(a, 2);
        assertEquals(20000, db().getBook(id).position, 1000);
    }

    @Test
    public void playRetriedAfterATrackCouldNotBeOpenedPlaysIt() throws Exception {
        Device.install();
        db().setCurrentBook(book("Alpha", "Ann", 20000, 20000));
        File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Alpha/01 Alpha.wav");
        // Opening this path now throws an IOException in the media-player shadow, so the first
        // play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(first.getAbsolutePath()), new java.io.IOException("unreadable"));
        BookPlayerActivity a = launchLoaded().get();
        PlaybackController player = a.playerService.service.player;
        click(a, 2);                       // the first track cannot be opened: nothing plays
        assertFalse(player.playing);
        // Resetting clears all of the shadow's per-path data, so the folder's audio is registered
        // again before the retry.
        ShadowMediaPlayer.resetStaticState();                  // the file can be read again
        Device.registerAudio(first.getParentFile());
        click(a, 2);
        assertTrue(player.playing);
        near(0, player.getPosition());
    }

    @Test
    public void loadsSubFoldersAsChaptersInNaturalOrderAndSavesTheDuration() throws Exception {
        Device.install();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Gamma");
        // Natural order puts "Part 2" before "Part 10", and within Part 2 "a.wav" comes before
        // "b.wav".
        Device.writeWav(new File(folder, "Part 10/b.wav"), 1500);
        Device.writeWav(new File(folder, "Part 2/b.wav"), 2500);
        Device.writeWav(new File(folder, "Part 2/a.wav"), 1000);
        Device.registerAudio(folder);
        int id = db().saveBook(0, "Gamma", "Gil", folder.getAbsolutePath(), 0, "SMART", "SMART",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE);
        db().setCurrentBook(id);
        BookPlayerActivity a = Device.launch().get();
        Book b = a.getCurrentBook().currentBook;
        waitFor(() -> b.loaded);
        settle();
        assertNull(b.loadError);
        assertEquals(java.util.Arrays.asList("a.wav", "b.wav", "b.wav"), names(b));
        assertTrue(b.getTracks().get(0).folder.endsWith("Part 2"));
        // The third track starts after 1000 + 2500 = 3500 ms, and the book totals 5000, which is
        // also saved.
        assertEquals(3500, b.getTracks().get(2).startOffset, 0.5);
        assertEquals(5000, b.totalDuration);
        assertEquals(5000, db().getBook(id).totalDuration);
        assertEquals(2, b.chapters.size());
        assertEquals("Part 2", b.chapters.get(0).name);
        assertEquals("Part 10", b.chapters.get(1).name);
        // Each subfolder is one chapter, so the second chapter begins with the third track.
        assertSame(b.getTracks().get(2), b.chapters.get(1).firstTrack);
    }

    /** A file that the decoder can't open (junk bytes) is left out, and the rest of the book loads. */
    @Test
    public void loadsABookWithoutItsUnreadableFile() throws Exception {
        Device.install();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Alpha");
        folder.mkdirs();
        // The junk file is written before book() adds the tracks, so it sits in the same folder as
        // them.
        java.nio.file.Files.write(new File(folder, "02 junk.wav").toPath(), "not audio".getBytes());
        db().setCurrentBook(book("Alpha", "Ann", 3000, 2000));
        Book b = launchLoaded().get().getCurrentBook().currentBook;
        assertNull(b.loadError);
        assertEquals(java.util.Arrays.asList("01 Alpha.wav", "02 Alpha.wav"), names(b));
        assertEquals(5000, b.totalDuration);
    }

    /** A load that fails on a track tag that isn't a number (a record side's "A1") ends, reported. */
    @Test
    public void reportsABookWhoseLoadFails() throws Exception {
        Device.install();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Vinyl");
        // The track tag "A1" is not a number, so the load fails; the failure is stored as a
        // NumberFormatException and reported with the not-loaded toast.
        mp3(new File(folder, "a.mp3"), 40, "A1");
        db().setCurrentBook(db().saveBook(0, "Vinyl", "Val", folder.getAbsolutePath(), 0, "SMART", "SMART",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE));
        BookPlayerActivity a = Device.launch().get();
        waitFor(() -> a.getString(R.string.book_not_loaded, "Vinyl", "Val").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.playerService.service.player.book.loadError instanceof NumberFormatException);
    }

    /** Tracks of one folder in the three track sorts; the tag is the file's own ID3 "n/total" track. */
    @Test
    public void sortsTracksByNameNaturallyOrByTagAndNamesChaptersByFile() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Delta");
        mp3(new File(folder, "b 10.intro.mp3"), 40, "1/3");
        mp3(new File(folder, "a 1.mp3"), 60, "2/3");
        mp3(new File(folder, "B 2.mp3"), 80, "3/3");
        Book b = new Book(1, "Delta", "Dan", folder.getAbsolutePath(), Book.SortOrder.SMART,
                Book.SortOrder.NAME, 1, 0, 0, null, Book.STATE_ACTIVE);
        b.load();
        // Name sort ignores case and compares digits as characters: "b 1" comes before "b 2".
        assertEquals(java.util.Arrays.asList("a 1.mp3", "b 10.intro.mp3", "B 2.mp3"), names(b));
        b.setTrackSort(Book.SortOrder.SMART);
        b.load();
        // Smart sort compares digit runs as numbers: 1, 2, 10.
        assertEquals(java.util.Arrays.asList("a 1.mp3", "B 2.mp3", "b 10.intro.mp3"), names(b));
        b.setTrackSort(Book.SortOrder.TAG);
        b.load();
        // Tag sort follows the ID3 track numbers 1/3, 2/3, 3/3.
        assertEquals(java.util.Arrays.asList("b 10.intro.mp3", "a 1.mp3", "B 2.mp3"), names(b));
        // With one track per chapter, each chapter is named by its file, cut at the first dot: "b
        // 10.intro.mp3" becomes "b 10".
        assertEquals("b 10", b.chapters.get(0).name);
        assertEquals(3, b.chapters.size());
    }

    @Test
    public void previousAndNextChapterPositions() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Echo");
        // The chapters start at 0, 60000 and 120000, and the book ends at 121000.
        Device.writeWav(new File(folder, "1.wav"), 60000);
        Device.writeWav(new File(folder, "2.wav"), 60000);
        Device.writeWav(new File(folder, "3.wav"), 1000);
        Device.registerAudio(folder);
        Book b = new Book(1, "Echo", "Eve", folder.getAbsolutePath(), Book.SortOrder.SMART,
                Book.SortOrder.SMART, 1, 0, 0, null, Book.STATE_ACTIVE);
        b.load();
        // Each case is {position, next, previous}. At 61000, 1 s into chapter two, previous gives
        // 0. At 70000 it gives that chapter's start, 60000. At 120500 in the 1 s last chapter,
        // next gives the book's end, 121000, and previous gives 60000.
        int[][] cases = {{0, 60000, 0}, {61000, 120000, 0}, {70000, 120000, 60000}, {120500, 121000, 60000}};
        for (int[] c : cases) {
            b.position = c[0];
            assertEquals(c[1], b.getNextChapterPosition());
            assertEquals(c[2], b.getPreviousChapterPosition());
        }
    }
}
