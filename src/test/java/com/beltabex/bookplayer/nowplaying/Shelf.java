package com.beltabex.bookplayer.nowplaying;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.model.Book;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' device and book: a new install, and a book of three 2-minute chapters that an earlier
 * session left at a position, with bookmarks, as the current book.
 */
public class Shelf {
    /**
     * The id of the book the last startWithBook added; static, so each test sets it again.
     */
    public static int bookId;

    /** Saves the book as current at position / furthest (ms) with bookmarks {ms, colour}..., and starts the app. */
    public static BookPlayerActivity openBook(int position, int furthest, int[]... bookmarks) throws Exception {
        BookPlayerActivity activity = startWithBook(position, furthest, bookmarks);
        // Loaded, and the player has taken the book's tracks and position (ServiceLoadCallback).
        waitFor(() -> activity.playerService.service != null && activity.playerService.service.player.book != null
                && activity.playerService.service.player.book.loaded && playing(activity) == position);
        // Runs what the load posted to the main looper before the test goes on.
        settle();
        return activity;
    }

    /** As openBook, but returns as soon as the app has started, before the player has loaded the book. */
    public static BookPlayerActivity startWithBook(int position, int furthest, int[]... bookmarks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Not under the app's files dir: Robolectric names it with a long random number, a digit
        // run that the natural track order can't pad.
        File dir = new File("target/books/Dune").getAbsoluteFile();
        // Three 120,000 ms tracks: 360,000 ms in all.
        bookId = Device.addBook(dir, "Dune", "Herbert", 120000, 120000, 120000);
        BookDatabase db = BookDatabase.getInstance(app);
        db.updatePlaybackPosition(bookId, position, furthest, new Date());
        for (int[] b : bookmarks)
            db.insertBookmark(bookId, b[0], "", b[1]);
        db.setCurrentBook(bookId);
        return Device.launch().get();
    }

    /** The player's position (ms). */
    public static int playing(BookPlayerActivity activity) {
        return activity.playerService.service.player.getPosition();
    }

    /**
     * Asserts that the player plays from ms: at ms, plus what it has played since the clock read
     * `since` (Robolectric moves the clock for the views' animations as the looper idles).
     */
    public static void assertPlaysFrom(BookPlayerActivity activity, int ms, long since) {
        int at = playing(activity);
        long moved = SystemClock.uptimeMillis() - since;
        // 5 ms either side. For ms = 60000 and 300 ms moved, 59995 to 60305 passes.
        assertTrue("at " + at + ", not " + ms + " + up to " + moved, at >= ms - 5 && at <= ms + moved + 5);
    }

    /** The book's bookmarks as the database has them (as a restart loads them): "position id title". */
    public static List<String> savedBookmarks() {
        List<String> marks = new ArrayList<>();
        for (Book.Bookmark b : BookDatabase.getInstance(RuntimeEnvironment.getApplication()).loadLibrary().currentBook.bookmarks)
            marks.add(b.position + " " + b.id + " " + b.title);
        return marks;
    }

    /** Where a bookmark's icon is drawn on the book line (its upper band). */
    public static float[] iconOnBookLine(BookPlayerActivity activity, int ms) {
        View line = activity.findViewById(R.id.BookSeekBar00);
        ReaderDrawables.Sizes z = activity.themeManager.sizes;
        // The bar's width between paddings, scaled by position over the book. 180,000 of 360,000
        // ms lands halfway.
        float x = z.barPaddingLeft + (line.getWidth() - z.barPaddingRight - z.barPaddingLeft)
                * (ms / (float) activity.getCurrentBook().currentBook.totalDuration);
        // Never above topMargin, however short the line is.
        float top = Math.max((line.getHeight() + z.centerShift) / 2f - z.markerOffset - z.bandHeight, z.topMargin);
        return new float[] {x, top + z.bandHeight / 2f};
    }

    /** Clicks the visible text view under root that shows text (a menu item, a button). */
    public static boolean click(View root, String text) {
        // A view that is not visible is skipped with all its children.
        if (root.getVisibility() != View.VISIBLE)
            return false;
        // contentEquals, as getText is a CharSequence and may be styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root.performClick();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (click(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Lets the app's background threads and the main looper run; the clock does not move. */
    public static void settle() throws InterruptedException {
        // About 100 ms of real time in ten steps: background threads can post between idles.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            Device.idle();
        }
    }

    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // 300 rounds of 10 ms.
        assertTrue(Device.until(cond, 300, 10));
    }

    public static void advance(int ms) throws InterruptedException {
        // Moves Robolectric's clock, so delayed messages run, then lets the threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Draws the window, as the screen would, so the views lay out their markers. */
    public static void draw(BookPlayerActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are equal; no pointer or meta state.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returned to the pool; e must not be used after this.
        e.recycle();
    }

    public static void tap(View v, float x, float y) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    public static void longPress(View v, float x, float y) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // 10 ms past the long-press timeout, so the long press fires before UP arrives.
        advance(ViewConfiguration.getLongPressTimeout() + 10);
        touch(v, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Drags from one x to another at height y. */
    public static void drag(View v, float fromX, float toX, float y) {
        touch(v, MotionEvent.ACTION_DOWN, fromX, y);
        // One MOVE straight to toX, with no points between.
        touch(v, MotionEvent.ACTION_MOVE, toX, y);
        touch(v, MotionEvent.ACTION_UP, toX, y);
    }
}
