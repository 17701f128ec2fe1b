/*
 * Checks the Playing tab of one open 6-minute book with Robolectric and native graphics. start()
 * installs the device, opens the book through Shelf with a saved position, a furthest position and
 * one bookmark, looks up the book line and both fine-tune bars, and draws the activity. The tests
 * read the drawn state (progress, secondary progress, marker coordinates), drag or tap at
 * coordinates from lineX or the progress view, and use Shelf.assertPlaysFrom to check where
 * playback resumed. lineX repeats the view's mapping from position to x, so it must agree with the
 * line's layout. end() resets process state after each test.
 */
package com.beltabex.bookplayer.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.nowplaying.Shelf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** Issue 6: the Playing tab of a 6-minute book (chapters at 0, 2 and 4 min). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest {
    /**
     * All set in start() and shared by the tests below.
     */
    BookPlayerActivity activity;
    BookLine line;
    FineTuneBar fine30, fine3;
    ReaderDrawables.Sizes sizes;

    @Before
    public void start() throws Exception {
        Device.install();
        // Left at 2:30, furthest 5:00, a bookmark at 1:00.
        activity = Shelf.openBook(150000, 300000, new int[] {60000, 0});
        line = (BookLine) activity.findViewById(R.id.BookSeekBar00);
        fine30 = (FineTuneBar) activity.findViewById(R.id.FineTuneBar01);
        fine3 = (FineTuneBar) activity.findViewById(R.id.FineTuneBar02);
        sizes = activity.themeManager.sizes;
        Shelf.draw(activity);
    }

    /** x of a book position (ms) on the book line's markers. */
    float lineX(int ms) {
        // Padding plus the inner width times the fraction of 360 000 ms. For example, with 20 px
        // padding on each side of a 1000 px line, 60 000 ms gives 20 + 960 × 1/6 = 180.
        return sizes.barPaddingLeft + (line.getWidth() - sizes.barPaddingRight - sizes.barPaddingLeft) * (ms / 360000f);
    }

    @After
    public void end() {
        Device.newProcess(); // no singleton leaks into the next test
    }

    @Test
    public void drawsTheBook() throws Exception {
        Device.screenshot(activity, new File("target/now-playing.png"));
        ImageView overlay = (ImageView) activity.findViewById(R.id.DynamicBackround);
        assertTrue(((View) overlay.getParent()).getBackground() instanceof BitmapDrawable); // the tinted cover
        assertNotNull(((BitmapDrawable) overlay.getDrawable()).getBitmap()); // the trapezes
        assertEquals(Arrays.asList("Dune", "Herbert"), Device.texts(activity.getSupportActionBar().getCustomView()));

        assertEquals(83, line.seekBar.getProgress()); // 2:30 of 6:00 over 200 steps
        // 300 000 / 360 000 × 200 = 166.7 shows as 167, and 83.3 above shows as 83, so the bar
        // rounds to the nearest step.
        assertEquals(167, line.seekBar.getSecondaryProgress()); // the furthest position
        BookProgressView marks = line.progressView;
        assertEquals(1, marks.markerCount);
        // Within half a pixel of lineX, so the marker uses the same padded width.
        assertEquals(lineX(60000), marks.markerX[0], 0.5f);
        assertEquals(lineX(300000), marks.selectedMarkerX, 0.5f); // the watermark
        // The chapter tick at 2:00, in the chapter line colour, above the bar's centre.
        Bitmap drawn = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(drawn));
        // Sampled at the x of 2:00 and at half the tick height above centerY.
        assertEquals(activity.getResources().getColor(R.color.chapter_line),
                drawn.getPixel((int) lineX(120000), (int) marks.centerY - sizes.chapterTickHeight / 2));

        assertEquals(1800, fine30.maxRange);
        assertEquals(180, fine3.maxRange);
        assertEquals(1, fine30.fineTuneView.markerCount); // 1:00 lies within 2:30 ± 30 min
        assertEquals(1, fine3.fineTuneView.markerCount); // and within 2:30 ± 3 min
    }

    @Test
    public void dragsSeek() throws Exception {
        // The vertical middle of the seek bar, so the drag lands on it.
        float y = line.seekBar.getTop() + line.seekBar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        Shelf.drag(line, line.getWidth() / 2f, line.getWidth() * 0.75f, y);
        // The furthest mark stays where it is (2:30 or 5:00 of 6:00, whichever is further).
        assertEquals(167, line.seekBar.getSecondaryProgress());
        Shelf.settle();
        int progress = line.seekBar.getProgress();
        // 140 leaves a margin under the 150 of 200 steps that three quarters of the width gives.
        assertTrue(progress > 140);
        // int arithmetic: 360 000 × progress / 200 ms, e.g. 150 gives 270 000; the product stays
        // under 72 000 000 and fits an int.
        Shelf.assertPlaysFrom(activity, 360000 * progress / 200, t);

        Shelf.draw(activity);
        View bar = fine3.seekBar;
        // The thumb's x is the left padding plus the padded width times progress / max.
        float thumb = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * fine3.seekBar.getProgress() / (float) fine3.seekBar.getMax();
        t = SystemClock.uptimeMillis();
        int before = Shelf.playing(activity);
        Shelf.drag(bar, thumb, thumb - 40, bar.getHeight() / 2f);
        // Each step is 1 800 ms, so, for example, 5 steps back expects a resume 9 000 ms before
        // the position read just before the drag.
        int steps = fine3.lastLeftPos - fine3.seekBar.getProgress(); // back, each step 3 min / 100
        assertTrue(steps > 0);
        Shelf.settle();
        Shelf.assertPlaysFrom(activity, before - steps * 1800, t);
    }

    @Test
    public void markersSeekAndForget() throws Exception {
        BookProgressView marks = line.progressView;
        // lower reflects iconY about centerY, e.g. centerY 40 and iconY 20 give 60.
        float upper = marks.iconY, lower = 2 * marks.centerY - marks.iconY;
        long t = SystemClock.uptimeMillis();
        Shelf.tap(line, marks.markerX[0], upper); // the bookmark: 1:00 less bookmarkDeltaSec
        Shelf.assertPlaysFrom(activity, 58000, t);

        Shelf.draw(activity);
        t = SystemClock.uptimeMillis();
        Shelf.tap(line, marks.selectedMarkerX, upper); // the watermark: 5:00 less watermarkDeltaSec
        Shelf.assertPlaysFrom(activity, 298000, t);

        Shelf.draw(activity); // the jump from 0:58 is marked below the line
        assertEquals(lineX(58000), marks.playheadX, 2f);
        t = SystemClock.uptimeMillis();
        Shelf.tap(line, marks.playheadX, lower);
        // The jump marker goes back to 0:58 less 2 s, i.e. 56 000.
        Shelf.assertPlaysFrom(activity, 56000, t);

        activity.findViewById(R.id.ppButton).performClick(); // pause
        Shelf.settle();
        Shelf.draw(activity);
        Shelf.longPress(line, marks.selectedMarkerX, upper);
        AlertDialog forget = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming forget writes −1 as furthestPosition; after a redraw the watermark's x is
        // negative, meaning it is not drawn.
        forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.settle();
        assertEquals(-1, BookDatabase.getInstance(RuntimeEnvironment.getApplication()).loadLibrary().currentBook.furthestPosition);
        Shelf.draw(activity);
        assertTrue(marks.selectedMarkerX < 0);

        // The jump marker lasts jumpedFromTimeoutSec (wall-clock time, here 1 s); once gone, a tap
        // where it was does nothing.
        float jumpX = marks.playheadX;
        assertTrue(jumpX > 0);
        // Lowered to 1 s so the 1 100 ms sleep outlasts it, and put back to 10 in finally.
        activity.getSettings().jumpedFromTimeoutSec = 1;
        try {
            Thread.sleep(1100);
            Shelf.draw(activity);
            int at = Shelf.playing(activity);
            Shelf.tap(line, jumpX, lower);
            // An unchanged position shows the tap did nothing.
            assertEquals(at, Shelf.playing(activity));
        } finally {
            activity.getSettings().jumpedFromTimeoutSec = 10;
        }
    }

    @Test
    public void fineTuneBarPaddedAsTheBookLineBeforeItsFirstWindow() {
        // Freshly inflated and never attached, so this checks the padding the bar sets when it is
        // built, before any window layout.
        View layout = activity.getLayoutInflater().inflate(R.layout.fragment_now_playing_layout, null);
        android.widget.SeekBar first = ((FineTuneBar) layout.findViewById(R.id.FineTuneBar01)).seekBar;
        assertEquals(Arrays.asList(sizes.barPaddingLeft, sizes.barPaddingTop, sizes.barPaddingRight),
                Arrays.asList(first.getPaddingLeft(), first.getPaddingTop(), first.getPaddingRight()));
    }
}
