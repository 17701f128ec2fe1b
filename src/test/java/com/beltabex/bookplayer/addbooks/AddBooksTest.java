/*
 * Exercises the Library tab's add-book dialog end to end. Option 0 runs the folder scan
 * (AddBooksActivity, request code 1) and option 1 the file browser (FileBrowserActivity, request
 * code 4). Each test writes folders of WAV files under external storage, starts the chosen
 * activity from the intent the main screen asked for, and hands results back by hand from details
 * to browser and from the finished activity to the main screen. Library rows are then compared as
 * sorted "title/author/duration" strings. The browser tests also check which add control each kind
 * of folder offers and that a cancelled details screen leaves the browser open.
 */
package com.beltabex.bookplayer.addbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.addBooks.AddBooksActivity;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.activity.filebrowser.FileBrowserActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 9: the add-book dialog, the file browser and the add-books scan, from the Library tab. */
@RunWith(RobolectricTestRunner.class)
public class AddBooksTest {

    /**
     * Milliseconds in one minute.
     */
    static final int MIN = 60 * 1000;
    final File books = new File(Environment.getExternalStorageDirectory(), "Books");
    BookPlayerActivity main;
    Intent started;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, before any book files are written.
        Device.install();
    }

    /** Polls for work done on the AsyncTask threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails the test outright if the condition is not met within the limits Device.until is
        // given.
        assertTrue(Device.until(done, 500, 10));
    }

    /** A silent 8-bit WAV of 100 bytes a second, so that books of real length stay small. */
    static void longWav(File f, int ms) throws IOException {
        // At 100 bytes a second one byte lasts 10 ms, so 15 minutes = 900000 ms gives 90000 data
        // bytes.
        int size = ms / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte RIFF header: RIFF size 36 + data, a 16-byte PCM fmt chunk with format
        // 1, one channel, 100 samples and 100 bytes a second, block align 1 and 8 bits a sample,
        // then the data chunk length; the data itself stays zero.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(100).putInt(100)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        // Creates nested folders such as Series/One before writing.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
    }

    /** Starts the app, taps the Library tab's add control and option `option` of the dialog. */
    <T extends Activity> T choose(int option, Class<T> cls, int requestCode) throws IOException {
        Device.registerAudio(Environment.getExternalStorageDirectory());
        main = Device.launch().get();
        withText(main.getWindow().getDecorView(), main.getString(R.string.add_book)).performClick();
        Device.idle();
        // The dialog is reached through its fragment tag; the item index picks which activity the
        // main screen starts.
        shadowOf((AlertDialog) ((android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag("addBooksDialog")).getDialog()).clickOnItem(option);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // The request code is checked here because handBack later returns the result under the
        // intent recorded in started.
        assertEquals(requestCode, next.requestCode);
        started = next.intent;
        // The started activity is not launched by Robolectric, so it is built from the captured
        // intent and set up here.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** The view under root that shows text. */
    static View withText(View root, String text) {
        // Depth-first: the root itself first, then each child in order; the first match wins and
        // null means no view shows exactly that text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        // The instanceof test sits in the loop condition, so a plain view skips the loop and falls
        // through to null.
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static void handBack(Activity caller, Intent intent, Activity done) {
        // The result is only handed back once the finished activity has called finish.
        assertTrue(done.isFinishing());
        // Replays the done activity's result code and data on the caller as if the system had
        // delivered it.
        shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Device.idle();
    }

    /** The rows of a list as its adapter draws them: the texts of each row, joined by "/". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh with getView, so rows outside the drawn area are included too,
        // unlike getChildAt.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join("/", Device.texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    /** The library the main screen shows, "title/author" per row, with the books' durations. */
    List<String> library() {
        // Adds each row's duration from the book at the same index, which relies on the list and
        // getBooks sharing one order.
        List<String> shown = rows((ListView) main.findViewById(R.id.library_grid));
        for (int i = 0; i < shown.size(); i++)
            shown.set(i, shown.get(i) + "/" + ((Book) main.getCurrentBook().getBooks().get(i)).totalDuration);
        // Sorted so assertions don't depend on library order; e.g. a row "Dune" for a 2000 ms book
        // becomes "Dune/2000".
        java.util.Collections.sort(shown);
        return shown;
    }

    FileBrowserActivity browseFrom(File start) throws Exception {
        // The stored browser directory is set and saved before the dialog is used, so the browser
        // opens at start.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).fileBrowserDirectory = start.getPath();
        AppPreferences.getInstance(null).save();
        FileBrowserActivity browser = choose(1, FileBrowserActivity.class, 4);
        // The folder listing fills in off the main thread, so the header is polled until it names
        // the start folder.
        waitFor(() -> start.getName().equals(header(browser)));
        assertEquals(start.getPath(), ((TextView) browser.findViewById(R.id.breadCrumbs)).getText().toString());
        return browser;
    }

    static String header(Activity browser) {
        return ((TextView) browser.findViewById(R.id.currentFolder)).getText().toString();
    }

    /** Taps the folder list's row at position, then waits for the folder `folder` to show. */
    static void tap(FileBrowserActivity browser, int position, String folder) throws Exception {
        shadowOf((ListView) browser.findViewById(R.id.files)).performItemClick(position);
        waitFor(() -> header(browser).equals(folder));
    }

    /** Which add control the folder shows: SF, MF, LIB (already a book) or none. */
    static String offer(Activity browser) {
        // Empty when no control is visible; several visible controls would be joined, e.g. "SFMF".
        String shown = "";
        if (browser.findViewById(R.id.singleFolderButton).getVisibility() == View.VISIBLE) shown += "SF";
        if (browser.findViewById(R.id.multiFolderButton).getVisibility() == View.VISIBLE) shown += "MF";
        if (browser.findViewById(R.id.libraryText).getVisibility() == View.VISIBLE) shown += "LIB";
        return shown;
    }

    /** Accepts the new book's details and hands the results back to the browser and the main screen. */
    void acceptDetails(FileBrowserActivity browser) {
        // The single- or multi-folder button has started the details screen for a result;
        // accepting it returns first to the browser, then the browser's own result returns to the
        // main screen.
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        shadowOf(details).clickMenuItem(R.id.accept);
        handBack(browser, intent, details);
        handBack(main, started, browser);
    }

    @Test
    public void fileBrowserAddsTheFolderAsABook() throws Exception {
        Device.writeWav(new File(books, "Dune/01.wav"), 1500);
        Device.writeWav(new File(books, "Dune/02.wav"), 500);
        Files.write(new File(books, "Dune/cover.jpg").toPath(), new byte[10]);
        Files.write(new File(books, "Dune/notes.txt").toPath(), new byte[10]);
        FileBrowserActivity browser = browseFrom(books);
        // The Books folder holds only a subfolder, so no add control is offered there.
        assertEquals("", offer(browser));

        // The listing starts with the parent folder and the current one, so Dune is at position 2.
        assertEquals(java.util.Arrays.asList(books.getParentFile().getName(), "Books", "Dune"), rows((ListView) browser.findViewById(R.id.files)));
        tap(browser, 2, "Dune");
        // The text file is not listed, while the picture is.
        assertEquals(java.util.Arrays.asList("Books", "Dune", "01.wav", "02.wav", "cover.jpg"),
                rows((ListView) browser.findViewById(R.id.files)));
        assertEquals(new File(books, "Dune").getPath(), ((TextView) browser.findViewById(R.id.breadCrumbs)).getText().toString());
        assertEquals("SF", offer(browser));
        browser.findViewById(R.id.singleFolderButton).performClick();
        acceptDetails(browser);

        // One book of 1500 + 500 = 2000 ms.
        assertEquals(java.util.Arrays.asList("Dune/2000"), library());
        // After adding, the stored browser directory is the folder just added.
        assertEquals(new File(books, "Dune").getPath(), AppPreferences.getInstance(null).fileBrowserDirectory);
    }

    @Test
    public void fileBrowserAddsAFolderOfFoldersAsOneBook() throws Exception {
        Device.writeWav(new File(books, "Saga/Part 1/01.wav"), 1000);
        Device.writeWav(new File(books, "Saga/Part 2/01.wav"), 700);
        FileBrowserActivity browser = browseFrom(new File(books, "Saga"));
        // A folder holding only subfolders with audio offers the multi-folder control.
        assertEquals("MF", offer(browser));

        browser.findViewById(R.id.multiFolderButton).performClick();
        Device.idle();
        // Confirms the multi-folder dialog before the details screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        acceptDetails(browser);

        // The two parts make one book of 1000 + 700 = 1700 ms.
        assertEquals(java.util.Arrays.asList("Saga/1700"), library());
    }

    @Test
    public void addBooksFindsTheNewFolders() throws Exception {
        Device.addBook(new File(books, "Old"), "Old", "A. Writer", 1000);
        // Dune totals 15 + 6 = 21 minutes; Short is one second; Series holds two single-file
        // folders of 21 and 22 minutes.
        longWav(new File(books, "Dune/01.wav"), 15 * MIN);
        longWav(new File(books, "Dune/02.wav"), 6 * MIN);
        Device.writeWav(new File(books, "Short/01.wav"), 1000);
        longWav(new File(books, "Series/One/01.wav"), 21 * MIN);
        longWav(new File(books, "Series/Two/01.wav"), 22 * MIN);
        AddBooksActivity scan = choose(0, AddBooksActivity.class, 1);
        // The scan finishes its own activity when done, so finishing is the signal to hand back
        // its result.
        waitFor(scan::isFinishing);
        handBack(main, started, scan);

        // Dune, One and Two are new; Old was already in the library.
        assertEquals("3 books added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Defaults: short books are left out, and each folder of a folder of folders is a book.
        assertEquals(java.util.Arrays.asList("Dune/" + 21 * MIN, "Old/A. Writer/0", "One/" + 21 * MIN,
                "Two/" + 22 * MIN), library());
    }

    /** A file that the decoder can't open (junk bytes) adds nothing; its folder is still a book. */
    @Test
    public void addBooksPassesOverAnUnreadableFile() throws Exception {
        longWav(new File(books, "Dune/01.wav"), 21 * MIN);
        // Junk bytes under a .wav name.
        Files.write(new File(books, "Dune/02.wav").toPath(), "not audio".getBytes());
        AddBooksActivity scan = choose(0, AddBooksActivity.class, 1);
        waitFor(scan::isFinishing);
        handBack(main, started, scan);
        // Only the readable file counts, so Dune keeps its 21 minutes.
        assertEquals(java.util.Arrays.asList("Dune/" + 21 * MIN), library());
    }

    @Test
    public void eachFolderOffersItsAddControl() throws Exception {
        Device.writeWav(new File(books, "Dune/01.wav"), 1000);
        Device.writeWav(new File(books, "Mixed/01.wav"), 1000);
        Device.writeWav(new File(books, "Mixed/Extras/01.wav"), 1000);
        Device.addBook(new File(books, "Old"), "Old", "", 1000);
        Device.writeWav(new File(books, "Saga/Part 1/01.wav"), 1000);
        Device.writeWav(new File(books, "Saga/Part 2/01.wav"), 1000);
        Device.writeWav(new File(books, "Solo/Part 1/01.wav"), 1000);
        FileBrowserActivity browser = browseFrom(books);
        assertEquals("", offer(browser));

        // A new book cancelled in its details leaves its folder to be added again.
        tap(browser, 2, "Dune");
        // The single-folder button opens the details screen for the new book, which is cancelled
        // below.
        browser.findViewById(R.id.singleFolderButton).performClick();
        Intent intent = shadowOf(browser).getNextStartedActivityForResult().intent;
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup().get();
        shadowOf(details).clickMenuItem(R.id.cancel);
        handBack(browser, intent, details);
        // A cancelled details screen leaves the browser open.
        assertTrue(!browser.isFinishing());

        // Expected controls: Dune SF; Mixed, with audio and a subfolder, none; Old, already a
        // book, LIB; Saga MF; Solo, with one subfolder, none.
        String[] folders = {"Dune", "Mixed", "Old", "Saga", "Solo"};
        String[] offers = {"SF", "", "LIB", "MF", ""};
        for (int i = 0; i < folders.length; i++) {
            // Row 0 of a child folder's listing is Books, and in Books each folder sits at row 2 +
            // i in alphabetical order.
            tap(browser, 0, "Books");
            tap(browser, 2 + i, folders[i]);
            assertEquals(folders[i], offers[i], offer(browser));
        }
    }

    @Test
    public void addBooksFollowsTheThreePreferences() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Multi-folder books on, too-many-folders exclusion on, short-book exclusion off: the
        // reverse of the defaults the previous tests rely on.
        prefs.multiFolderBooks = true;
        prefs.excludeTooManyFolders = true;
        prefs.excludeShortBooks = false;
        prefs.save();
        Device.writeWav(new File(books, "Saga/Part 1/01.wav"), 1000);
        Device.writeWav(new File(books, "Saga/Part 2/01.wav"), 700);
        Device.writeWav(new File(books, "Tiny/01.wav"), 10);
        // Big gets 51 subfolders of 10 ms each.
        for (int i = 1; i <= 51; i++)
            Device.writeWav(new File(books, "Big/" + i + "/01.wav"), 10);
        AddBooksActivity scan = choose(0, AddBooksActivity.class, 1);
        waitFor(scan::isFinishing);
        handBack(main, started, scan);

        // Saga is one book of two folders, Big's 51 folders are books of their own, Tiny is kept.
        List<String> library = library();
        // 53 = Saga + Tiny + Big's 51 folders.
        assertEquals(53, library.size());
        assertTrue(library.containsAll(java.util.Arrays.asList("Saga/1700", "Tiny/10", "1/10", "51/10")));
    }
}
