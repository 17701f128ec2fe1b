/*
 * Robolectric tests, with native graphics, for bookmarks on the class comment's book: adding one
 * from the button row, the Goto tab's list and seeks, the dialog opened by long-pressing a
 * bookmark icon on the book line, selection mode, and the lock on an expired trial. Bookmarks are
 * given as {milliseconds, colour} pairs, and Shelf.savedBookmarks reads them back as "ms colour
 * description" strings. gotoTab, longPressIcon, choose and editTo drive the screen and dialogs,
 * each letting the app settle before the test reads the result. The After method resets process
 * state, so every test starts from Device.install and a new activity.
 */
package com.beltabex.bookplayer.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.prefs.EncryptedPreferences;
import com.beltabex.bookplayer.widgets.FineTuneBar;
import com.beltabex.bookplayer.nowplaying.Shelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Issue 7: bookmarks and the Goto tab, on a 6-minute book (chapters at 0, 2 and 4 min) left at 2:30. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {
    /**
     * Set by open or directly by the tests that start the activity another way.
     */
    BookPlayerActivity activity;

    void open(int[]... bookmarks) throws Exception {
        Device.install();
        activity = Shelf.openBook(150000, 150000, bookmarks);
    }

    /**
     * Each call selects the Goto tab again and returns the table as it is then, so a test can read
     * fresh rows after a delete or after selection mode.
     */
    ViewGroup gotoTab() throws Exception {
        activity.getSupportActionBar().getTabAt(2).select();
        // Selecting the tab attaches its fragment later, so the test waits until the fragment
        // exists and is resumed.
        Shelf.waitFor(() -> activity.gotoFragment != null && activity.gotoFragment.resumed);
        Shelf.settle();
        return (ViewGroup) activity.findViewById(R.id.gotoTable);
    }

    AlertDialog longPressIcon(int ms) throws Exception {
        // The icon's x and y on the book line come from its time; the long press lands there, and
        // whatever dialog is latest is returned.
        float[] at = Shelf.iconOnBookLine(activity, ms);
        Shelf.longPress(activity.findViewById(R.id.BookSeekBar00), at[0], at[1]);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(AlertDialog dialog, int option) throws Exception {
        ListView options = (ListView) dialog.findViewById(R.id.listOptions);
        // A list item click needs its row view, so the adapter builds one for that position. As
        // the dialog test shows, option 0 resumes, 1 edits and 2 deletes.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        Shelf.settle();
    }

    static void editTo(String text) throws Exception {
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText(text);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.settle();
    }

    @After
    public void end() {
        Device.newProcess(); // no singleton leaks into the next test
    }

    @Test
    public void addsBookmarkBetweenItsNeighbours() throws Exception {
        open(new int[] {100000, 0}, new int[] {200000, 1});
        ((ViewGroup) activity.findViewById(R.id.buttonsParent)).getChildAt(5).performClick(); // add bookmark
        Shelf.settle();
        // At 2:30, in time order, coloured unlike both neighbours (0 and 1), kept across a restart.
        assertEquals(Arrays.asList("100000 0 ", "150000 2 ", "200000 1 "), Shelf.savedBookmarks());
        // The icons exist only once the book line has been drawn, so a draw comes before any long
        // press.
        Shelf.draw(activity); // its icon on the book line answers
        assertEquals("0:02:30", Device.texts(longPressIcon(150000).findViewById(R.id.textOffset)).get(0));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Device.texts(gotoTab()).contains("0:02:30"));
    }

    @Test
    public void gotoTabListsAndSeeks() throws Exception {
        open(new int[] {200000, 1});
        ViewGroup rows = gotoTab();
        // Chapters show number, start and title, and the bookmark at 3:20 sits between chapters 2
        // and 3 by time, so child 2 is the bookmark and child 3 is chapter 3.
        assertEquals(Arrays.asList(" 1.", "0:00:00", "01 Dune", " 2.", "0:02:00", "02 Dune", "0:03:20",
                " 3.", "0:04:00", "03 Dune"), Device.texts(rows));
        long t = SystemClock.uptimeMillis();
        rows.getChildAt(3).performClick(); // chapter 3
        Shelf.settle();
        // A seek from Goto switches to the Playing tab, index 1.
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        Shelf.assertPlaysFrom(activity, 240000, t);

        t = SystemClock.uptimeMillis();
        gotoTab().getChildAt(2).performClick(); // the bookmark at 3:20, less bookmarkDeltaSec
        Shelf.settle();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        // A bookmark seek starts 2 s early: 200000 - 2000 = 198000.
        Shelf.assertPlaysFrom(activity, 198000, t);
    }

    @Test
    public void gotoTabListsABookOfMoreThan200Bookmarks() throws Exception {
        // 201 bookmarks at 1 s to 201 s, colours cycling 0, 1, 2; the last one, 201000 ms, is
        // 0:03:21, so the list must show more than 200.
        int[][] marks = new int[201][];
        for (int i = 0; i < marks.length; i++)
            marks[i] = new int[] {(i + 1) * 1000, i % 3};
        open(marks);
        assertTrue(Device.texts(gotoTab()).contains("0:03:21"));
    }

    @Test
    public void gotoTabWithoutBookAsksForOne() throws Exception {
        // No book is opened here, so the Goto tab has nothing to list.
        Device.install();
        activity = Device.launch().get();
        gotoTab();
        Shelf.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.select_book_from_library), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoTabPickedBeforeThePlayingTabIsReadyListsTheChapters() throws Exception {
        Device.install();
        activity = Shelf.startWithBook(0, 0); // on the Playing tab, whose wait queues behind the start-up wait
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        ViewGroup rows = gotoTab();
        // The chapter rows fill in only after the queued waits finish, so the test polls for the
        // last chapter.
        assertTrue(Device.until(() -> Device.texts(rows).contains("03 Dune"), 500, 10));
    }

    @Test
    public void bookmarkDialogResumesEditsAndDeletes() throws Exception {
        open(new int[] {200000, 1});
        Shelf.draw(activity);
        AlertDialog dialog = longPressIcon(200000);
        assertEquals(Arrays.asList("0:03:20", activity.getString(R.string.noDescription)),
                Device.texts(dialog.findViewById(R.id.textOffset).getRootView()).subList(0, 2));
        choose(dialog, 1);
        editTo("Arrakis");
        // An edited description becomes the third field of the saved bookmark.
        assertEquals(Arrays.asList("200000 1 Arrakis"), Shelf.savedBookmarks());

        dialog = longPressIcon(200000);
        assertEquals("Arrakis", Device.texts(dialog.findViewById(R.id.textDescription)).get(0));
        long t = SystemClock.uptimeMillis();
        choose(dialog, 0);
        // Resuming from the dialog seeks to the bookmark less 2 s, like the Goto seek.
        Shelf.assertPlaysFrom(activity, 198000, t);

        // The delete is tried with playback paused.
        activity.findViewById(R.id.ppButton).performClick(); // pause
        Shelf.settle();
        Shelf.draw(activity);
        choose(longPressIcon(200000), 2);
        assertEquals(Arrays.asList(), Shelf.savedBookmarks());
    }

    @Test
    public void selectionModeDeletesAndEdits() throws Exception {
        open(new int[] {60000, 0}, new int[] {200000, 1}, new int[] {280000, 2});
        ViewGroup rows = gotoTab();
        // Row 1 is the 1:00 bookmark, right after chapter 1 at 0:00.
        rows.getChildAt(1).performLongClick(); // the bookmark at 1:00
        Shelf.settle();
        // Tabs and chapters hidden, a checkbox on each bookmark row.
        assertEquals(0, activity.getSupportActionBar().getNavigationMode());
        assertEquals(Arrays.asList("0:01:00", "0:03:20", "0:04:40"), Device.texts(rows));
        // The long-pressed bookmark starts out selected.
        assertTrue(((android.widget.CheckBox) rows.getChildAt(0).findViewById(R.id.bookmarkSelected)).isChecked());
        rows.getChildAt(1).performClick();
        Shelf.settle();
        View bar = activity.getWindow().getDecorView();
        // Shelf.click reports whether it found the item, so false here means Edit is not offered.
        assertTrue(!Shelf.click(bar, activity.getString(R.string.menu_edit))); // two selected: no edit
        assertTrue(Shelf.click(bar, activity.getString(R.string.menu_delete)));
        Shelf.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation gives the number of bookmarks selected.
        assertEquals("Delete 2 bookmarks?", Device.texts(ask.getWindow().getDecorView()).get(0));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shelf.settle();
        assertEquals(Arrays.asList("280000 2 "), Shelf.savedBookmarks());

        rows = gotoTab();
        // The 4:40 bookmark comes after chapter 3, so it is the table's last row.
        rows.getChildAt(rows.getChildCount() - 1).performLongClick();
        Shelf.settle();
        assertTrue(Shelf.click(activity.getWindow().getDecorView(), activity.getString(R.string.menu_edit)));
        Shelf.settle();
        editTo("Sietch");
        assertEquals(Arrays.asList("280000 2 Sietch"), Shelf.savedBookmarks());
        // Mode 2 is tab navigation, shown again once the edit ends selection mode.
        assertEquals(2, activity.getSupportActionBar().getNavigationMode()); // tabs back
    }

    @Test
    public void expiredTrialLocksBookmarkGotoAndFineTuneSeeks() throws Exception {
        Device.install();
        // The trial (45 days) began 60 days ago: the install date in the licence's own stored state.
        Application app = RuntimeEnvironment.getApplication();
        EncryptedPreferences licence = new EncryptedPreferences(app, app.getSharedPreferences("l", 0), "irehkre;djf");
        // 60 * 24 * 3600 is 5184000 and fits an int; multiplying by 1000L makes the product long,
        // since 5184000000 would overflow an int.
        licence.putLong("fhgbvtdss", System.currentTimeMillis() - 60 * 24 * 3600 * 1000L);
        licence.commit();
        activity = Shelf.openBook(150000, 150000, new int[] {200000, 1});
        Shelf.waitFor(() -> LicenseManager.getInstance(activity).expired); // once billing answers (unpaid)
        String locked = activity.getString(R.string.license_expired_function_toast)
                .replace("$$$", activity.getString(R.string.title_section3));

        Shelf.draw(activity);
        longPressIcon(200000); // the bookmark dialog
        // The long press gives a toast instead of the bookmark dialog, and no bookmarkAction
        // fragment is added.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentByTag("bookmarkAction") == null);

        activity.getSupportActionBar().getTabAt(1).select();
        Shelf.settle();
        SeekBar fine = ((FineTuneBar) activity.findViewById(R.id.FineTuneBar02)).seekBar;
        // Dragging from half to a quarter of the bar's width is a fine-tune seek, which gives the
        // second toast.
        Shelf.drag(fine, fine.getWidth() / 2f, fine.getWidth() / 4f, fine.getHeight() / 2f); // a fine-tune seek
        Shelf.settle();
        assertEquals(2, ShadowToast.shownToastCount());

        // Child 2 is again the 3:20 bookmark, between chapters 2 and 3.
        gotoTab().getChildAt(2).performClick(); // the bookmark's seek
        Shelf.settle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // The player is still at 2:30, where the book was opened.
        assertEquals(150000, Shelf.playing(activity)); // none of them moved the player
    }
}
