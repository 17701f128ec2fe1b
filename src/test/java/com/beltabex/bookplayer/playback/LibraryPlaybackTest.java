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
        for (Class<?> c : new Class<?>[] {BookDatabase.class, com.beltabex.bookplayer.util.AppPreferences.class,
                com.beltabex.bookplayer.pipeline.PipelineThread.class, com.beltabex.bookplayer.licensing.LicenseManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static BookDatabase db() {
        return BookDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A book as the app adds it: Device's folder of tracks, saved with a cover as AddBooks does. */
    static int book(String title, String author, int... trackMs) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), title);
        int id = Device.addBook(folder, title, author, trackMs);
        return db().saveBook(id, title, author, folder.getAbsolutePath(), 0, "SMART", "SMART",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE);
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            Device.idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Waits until the app's waiting AsyncTasks queued so far (serial executor) have delivered. */
    static void settle() throws InterruptedException {
        boolean[] done = new boolean[1];
        new android.os.AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) { return null; }
            protected void onPostExecute(Void v) { done[0] = true; }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Lets ms pass on both clocks: the decoder's (Robolectric's) and the wall clock of the position ticks. */
    static void play(int ms) throws InterruptedException {
        long start = System.currentTimeMillis(), moved = 0;
        while (moved < ms) {
            Thread.sleep(20);
            long step = Math.min(ms, System.currentTimeMillis() - start) - moved;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            moved += step;
        }
        Thread.sleep(50);
        Device.idle();
    }

    static void click(BookPlayerActivity a, int button) throws InterruptedException {
        ((ViewGroup) a.findViewById(R.id.buttonsParent)).getChildAt(button).performClick();
        Thread.sleep(50);
        Device.idle();
        Thread.sleep(50);
        Device.idle();
    }

    static int icon(BookPlayerActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.ppButton)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes a silent MP3 (MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz) with an ID3v2 track tag,
     * then registers it with the decoder shadows with the duration and tag mp3agic reads back.
     */
    static File mp3(File f, int frames, String track) throws Exception {
        f.getParentFile().mkdirs();
        File raw = new File(f.getPath() + ".raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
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
        Mp3File back = new Mp3File(f.getPath());
        String path = f.getAbsolutePath();
        int ms = (int) back.getLengthInMilliseconds();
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
        db().saveBook(0, "Gone", "Gus", "/sdcard/Gone", 0, "SMART", "SMART",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Book.STATE_ACTIVE);
        BookPlayerActivity a = Device.launch().get();
        assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
        ListView list = (ListView) a.findViewById(R.id.library_grid);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(Device.texts(list).containsAll(java.util.Arrays.asList("Alpha", "Ann", "Beta", "Bob", "Gone")));

        int row = a.getCurrentBook().getBooks().indexOf(a.getCurrentBook().getBooks().stream()
                .filter(b -> b.id == beta).findFirst().get());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        assertEquals(a.getString(R.string.book_loading, "Beta", "Bob"), ShadowToast.getTextOfLatestToast());
        waitFor(() -> a.getCurrentBook().currentBook != null);
        Device.idle();
        assertEquals(beta, a.getCurrentBook().currentBook.id);
        assertEquals(beta, db().loadLibrary().currentBook.id);       // the session's book
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        list = (ListView) a.findViewById(R.id.library_grid);
        TextView title = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.book_title);
        assertEquals(a.themeManager.colors.currentBookTitleColor, title.getCurrentTextColor());
        int toasts = ShadowToast.shownToastCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);   // the loaded book
        Device.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());

        a.getSupportActionBar().setSelectedNavigationItem(0);
        Device.idle();
        list = (ListView) a.findViewById(R.id.library_grid);
        int gone = a.getCurrentBook().getBooks().size() - 1;
        while (!"Gone".equals(a.getCurrentBook().getBooks().get(gone).title))
            gone--;
        list.performItemClick(list.getAdapter().getView(gone, null, list), gone, 0);
        String notLoaded = a.getString(R.string.book_not_loaded, "Gone", "Gus");
        waitFor(() -> notLoaded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(beta, a.getCurrentBook().currentBook.id);
    }

    @Test
    public void playsAcrossTracksAndResumesAfterRestart() throws Exception {
        Device.install();
        int id = book("Alpha", "Ann", 20000, 20000);
        db().setCurrentBook(id);
        BookPlayerActivity a = Device.launch().get();
        PlaybackController player = a.playerService.service.player;
        waitFor(() -> player.book != null && player.book.loaded);
        settle();
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(40000, db().getBook(id).totalDuration);

        click(a, 2);                       // toggle: plays from the start
        assertTrue(player.playing);
        assertEquals(R.drawable.av_pause_light, icon(a));
        click(a, 3);                       // ff 15 s
        play(6000);                        // across the track boundary at 20 s
        int pos = player.getPosition();
        assertEquals(21000, pos, 300);
        assertEquals("02 Alpha.wav", player.book.getTracks().get(1).fileName);
        assertEquals(pos, db().getBook(id).position, 1000);       // saved by the ticks
        click(a, 2);                       // toggle: pauses
        assertFalse(player.playing);
        assertEquals(R.drawable.av_play_light, icon(a));
        click(a, 1);                       // rewind 15 s
        assertEquals(pos - 15000, player.getPosition(), 600);
        click(a, 4);                       // next chapter
        assertEquals(20000, player.getPosition(), 300);
        click(a, 0);                       // previous: within 2 s of a chapter start goes to the one before
        assertEquals(0, player.getPosition(), 300);
        click(a, 4);
        play(1500);
        click(a, 2);
        int saved = db().getBook(id).position;
        assertEquals(player.getPosition(), saved, 300);

        shadowOf(a).clickMenuItem(R.id.menu_exit);           // restart: Exit, then launch again
        Device.idle();
        assertEquals(saved, db().loadLibrary().currentBook.position);
        a = Device.launch().get();
        PlaybackController again = a.playerService.service.player;
        waitFor(() -> again.book != null && again.book.loaded);
        settle();
        click(a, 2);                       // resumes resumeDeltaSec (2 s) before the stored position
        assertTrue(again.playing);
        assertEquals(saved - 2000, again.getPosition(), 300);
    }
}
