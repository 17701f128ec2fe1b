/*
 * Runs the app's Dropbox download flow end to end under Robolectric. setUp builds a small
 * Audiobooks tree in a temporary folder and serves it through DropboxAccount.open, then launches
 * the library activity. Tests reach the download screen through the library's add-book dialog,
 * sign in, browse, queue folders, run the download service by hand and check the saved files,
 * database rows, queue rows, dialogs and toasts. The field dl is replaced whenever a test reopens
 * the download screen, and the helpers read views through its current activity, so they only work
 * after openDownloads. Background work is mostly waited for by polling conditions rather than by
 * fixed delays.
 */
package com.beltabex.bookplayer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.DropboxAccount;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.download.DownloadActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.browser.Directory;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.prefs.EncryptedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Dropbox downloads (issue 11) against the stand-in server, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)  // NATIVE's BitmapFactory.decodeFile needs --add-opens java.base/java.io
public class DropboxDownloadTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so every test starts from
     * setUp's tree alone.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The account's root: a path under it such as Audiobooks/Alice Tales is what the browser shows
     * as /Audiobooks/Alice Tales.
     */
    File root;
    DropboxAccount account;
    ActivityController<BookPlayerActivity> main;
    /**
     * Reassigned each time a test opens the download screen again, so it always holds the latest
     * one.
     */
    ActivityController<DownloadActivity> dl;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("account");
        // The lengths 300 and 200 sum to the 500 the tests expect as the book's totalDuration.
        Device.writeWav(new File(root, "Audiobooks/Alice Tales/01 Alice.wav"), 300);
        Device.writeWav(new File(root, "Audiobooks/Alice Tales/02 Alice.wav"), 200);
        // Two images of different sizes, 40x60 and 20x30; the import is expected to pick the
        // 40-wide one as the cover.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Audiobooks/Alice Tales/cover.png"));
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Audiobooks/Alice Tales/back.png"));
        // Neither audio nor an image: the browser does not list it, yet the download still copies
        // it into the book's folder.
        Files.write(new File(root, "Audiobooks/Alice Tales/notes.txt").toPath(), "notes".getBytes());
        // Series holds only subfolders with audio, which is what makes it a book of folders with
        // one import item per part.
        Device.writeWav(new File(root, "Audiobooks/Series/Part 1/a.wav"), 100);
        Device.writeWav(new File(root, "Audiobooks/Series/Part 2/b.wav"), 100);
        // Opened after all files are written, so the account serves the complete tree from the
        // start.
        account = DropboxAccount.open(root);
        // Runs before launch, so the app starts with it installed.
        Device.install();
        main = Device.launch();
    }

    @After
    public void tearDown() {
        // Closes whichever account is current, including one a test reopened and stored back into
        // the field.
        account.close();
    }

    @Test
    public void signsInAndBrowses() throws Exception {
        openDownloads();
        DropboxAccount.answerSignIn();
        // The file list stays hidden until a sign-in has been answered.
        assertEquals(View.GONE, dl.get().findViewById(R.id.files).getVisibility());
        // Pausing and resuming brings the screen back as after the sign-in screen, which starts
        // the first folder load behind a ProgressDialog.
        dl.pause().resume();
        android.app.Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        awaitFolder("Dropbox");
        // The wait dialog is dismissed once the top folder has loaded.
        assertFalse(wait.isShowing());
        assertEquals(View.GONE, dl.get().findViewById(R.id.breadCrumbs).getVisibility());
        // At the top the list starts with the current folder; below it, with the parent and then
        // the current folder, followed by the children sorted by name.
        assertEquals(Arrays.asList("Dropbox", "Audiobooks"), entries());
        open("Audiobooks");
        assertEquals("/Audiobooks", text(R.id.breadCrumbs));
        assertEquals(Arrays.asList("Dropbox", "Audiobooks", "Alice Tales", "Series"), entries());
        open("Alice Tales");
        assertEquals(Arrays.asList("Audiobooks", "Alice Tales", "01 Alice.wav", "02 Alice.wav", "back.png", "cover.png"), entries());
        // Opening the first entry from Alice Tales goes back up to its parent.
        open("Audiobooks");

        // a stored token is reused: no sign-in the next time
        dl.pause().stop().destroy();
        openDownloads();
        // No sign-in activity is started, because the stored token is used again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        awaitFolder("Dropbox");
        // the connect button signs in again
        clickConnect();
        DropboxAccount.answerSignIn();
        dl.pause().resume();
        awaitFolder("Dropbox");

        account.close();  // Dropbox can't be reached: an error, and the list stays
        // open0 rather than open: the folder never changes here, so waiting for it would not end.
        open0("Audiobooks");
        DropboxAccount.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(dl.get().getString(R.string.dropbox_error), ShadowToast.getTextOfLatestToast());
        // The listing of the folder shown before the failed load is kept.
        assertEquals(Arrays.asList("Dropbox", "Audiobooks"), entries());
    }

    @Test
    public void dropsATokenStoredWithoutTheMigrationFlag() throws Exception {
        // Writes a token the way an older store did, under the Dropbox preferences file and
        // without the migration flag that the app checks.
        EncryptedPreferences old = new EncryptedPreferences(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getSharedPreferences("Dropbox", Context.MODE_PRIVATE), "PREFS_SECRET");
        old.putString("dkfcbgerj2df", DropboxAccount.TOKEN);
        old.commit();
        openDownloads();
        // Instead of using the old token, the screen first warns about the changed Dropbox API and
        // starts no sign-in.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dl.get().getString(R.string.dropbox_api_2), shadowOf(warning).getMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Confirming the warning leads to a new sign-in, which is answered below.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        DropboxAccount.answerSignIn();
        dl.pause().resume();
        awaitFolder("Dropbox");
    }

    @Test
    public void downloadsAFolderIntoTheLibrary() throws Exception {
        // On Wi-Fi the service starts downloading right away instead of waiting.
        wifi(true);
        File target = queueAliceTales();
        // The row's texts are the title, the Dropbox path, the state and the progress.
        assertEquals(Arrays.asList("Alice Tales", "/Audiobooks/Alice Tales", "Downloading", "0%"), row(0));
        account.decoderKnows(target, "Audiobooks/Alice Tales");
        shadowOf(dl.get()).clickMenuItem(android.R.id.home);  // back to the library
        assertTrue(dl.get().isFinishing());
        // Before the service has run, the book is not shown in the library.
        assertFalse(Device.texts(main.get().getWindow().getDecorView()).contains("Alice Tales"));

        // One run of the service downloads the whole folder and imports it, so the checks below
        // can follow at once.
        DropboxAccount.runDownloadService();
        for (String name : new String[]{"01 Alice.wav", "02 Alice.wav", "cover.png", "notes.txt"})
            assertArrayEquals(Files.readAllBytes(new File(root, "Audiobooks/Alice Tales/" + name).toPath()),
                    Files.readAllBytes(new File(target, name.toLowerCase()).toPath()));  // named by Dropbox's path_lower
        assertTrue(Device.texts(main.get().getWindow().getDecorView()).contains("Alice Tales"));
        BookDatabase db = BookDatabase.getInstance(main.get());
        // The book is found by its download folder, the path queue returned.
        int bookId = db.findBookId(target.getAbsolutePath(), Book.STATE_ACTIVE);
        Book book = db.getBook(bookId);
        assertEquals("Alice Tales", book.title);  // no tags: the folder's name
        assertEquals("", book.author);
        assertEquals(500, book.totalDuration);
        Bitmap cover = db.getCoverImage(bookId);
        assertEquals(40, cover.getWidth());  // the largest image

        // the notification leads to the queue tab, where the import is in the library
        Notification n = shadowOf((NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_action_download_dark, n.getSmallIcon().getResId());
        // The last of the notification's saved intents is the one that opens the download screen.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        dl = Robolectric.buildActivity(DownloadActivity.class, tap[tap.length - 1]).setup();
        // The queue is loaded in the background, so the row count is polled.
        DropboxAccount.await(() -> queueList().getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Alice Tales", "/Audiobooks/Alice Tales", "In library", "100%"), row(0));
        // the cloud tab starts in the folder above the last import, which shows as done
        dl.get().getSupportActionBar().setSelectedNavigationItem(0);
        awaitFolder("Audiobooks");
        open("Alice Tales");
        // A folder already imported offers no button to queue it again.
        assertEquals(View.GONE, dl.get().findViewById(R.id.singleFolderButton).getVisibility());
        assertEquals(dl.get().getString(R.string.forlder_completed), text(R.id.libraryText));
    }

    /** A file that the decoder can't open (junk bytes) adds nothing; the rest is saved as the book. */
    @Test
    public void savesTheBookWithoutAnUnreadableFile() throws Exception {
        // Joins the other two recordings in Alice Tales, so it is downloaded and offered to the
        // decoder as well.
        Files.write(new File(root, "Audiobooks/Alice Tales/03 Alice.wav").toPath(), "not audio".getBytes());
        wifi(true);
        File target = queueAliceTales();
        account.decoderKnows(target, "Audiobooks/Alice Tales");
        DropboxAccount.runDownloadService();
        BookDatabase db = BookDatabase.getInstance(main.get());
        // Still 300 plus 200: the junk file adds nothing to the duration, yet the book is saved.
        assertEquals(500, db.getBook(db.findBookId(target.getAbsolutePath(), Book.STATE_ACTIVE)).totalDuration);
    }

    @Test
    public void queueRowsPauseResumeRemoveAndCancel() throws Exception {
        wifi(true);
        File target = queueAliceTales();
        // Index 0 of the row's action dialog; for a row that is downloading this is Pause.
        rowAction(0);  // Pause
        assertEquals("Paused", row(0).get(2));
        DropboxAccount.runDownloadService();
        // A paused import writes nothing, not even its folder.
        assertFalse(target.exists());
        rowAction(0);  // Resume
        assertEquals("Downloading", row(0).get(2));

        // a file changed on Dropbox after queueing fails the revision check
        Device.writeWav(new File(root, "Audiobooks/Alice Tales/02 Alice.wav"), 250);
        DropboxAccount.runDownloadService();
        assertEquals("Failed", row(0).get(2));
        // The failed run leaves no partial folder behind.
        assertFalse(target.exists());
        // For a failed row, index 0 is Remove.
        rowAction(0);  // Remove
        DropboxAccount.runDownloadService();
        // The removal is carried out by the next run of the service, not by the tap itself.
        assertEquals(0, queueList().getAdapter().getCount());

        dl.get().getSupportActionBar().setSelectedNavigationItem(0);
        awaitFolder("Audiobooks");
        open("Alice Tales");
        queue(R.id.singleFolderButton);
        // Index 1 of the action dialog for a row that is downloading is Cancel.
        rowAction(1);  // Cancel, then confirm
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dl.get().getString(R.string.queue_item_cancellation_confirmation), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DropboxAccount.runDownloadService();
        Device.idle();
        assertEquals(0, queueList().getAdapter().getCount());
        // A confirmed cancel removes the import from the database too, not just from the list.
        assertTrue(BookDatabase.getInstance(dl.get()).getPendingImports().isEmpty());
    }

    @Test
    public void waitsForWifi() throws Exception {
        File target = queueAliceTales();  // on mobile data, mobile downloads off
        account.decoderKnows(target, "Audiobooks/Alice Tales");
        DropboxAccount.runDownloadService();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The warning appears because the active network is not Wi-Fi and nothing has been
        // downloaded yet.
        assertTrue(warning.isShowing());
        assertEquals(dl.get().getString(R.string.wifi_download_warning_title), shadowOf(warning).getTitle());
        assertFalse(target.exists());
        ((CheckBox) warning.findViewById(R.id.dont_show_checkbox)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dl.pause().stop().destroy();
        // The dialog count so far, compared after the next run to show that no new warning
        // appeared.
        int shown = ShadowDialog.getShownDialogs().size();

        // the main menu's queue item: the service waits again, without the warning
        shadowOf(main.get()).clickMenuItem(R.id.queue);
        // The queue menu item starts the download screen; it is built from the started intent.
        dl = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        DropboxAccount.runDownloadService();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Still waiting for Wi-Fi, with the row kept as Downloading.
        assertEquals("Downloading", row(0).get(2));

        wifi(true);
        // The connectivity broadcast tells the app that Wi-Fi is now up; idling delivers it before
        // the service runs again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        DropboxAccount.runDownloadService();
        assertEquals("In library", row(0).get(2));
    }

    @Test
    public void folderButtonsAndMissingFolders() throws Exception {
        wifi(true);
        signedIn();
        open("Audiobooks");  // neither a book nor a book of folders
        assertEquals(View.GONE, dl.get().findViewById(R.id.singleFolderButton).getVisibility());
        assertEquals(View.GONE, dl.get().findViewById(R.id.multiFolderButton).getVisibility());
        open("Series");
        assertEquals(View.GONE, dl.get().findViewById(R.id.singleFolderButton).getVisibility());
        // Series is a book of folders, so only the multi-folder button applies, and it asks for
        // confirmation first.
        dl.get().findViewById(R.id.multiFolderButton).performClick();
        Device.idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dl.get().getString(R.string.import_multifoled_book_warning), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation the screen switches to the queue tab by itself; the poll waits
        // for both the switch and the row.
        DropboxAccount.await(() -> dl.get().getSupportActionBar().getSelectedNavigationIndex() == 1
                && queueList() != null && queueList().getAdapter().getCount() == 1);
        // One import item for each of the two parts, Part 1 and Part 2.
        assertEquals(2, BookDatabase.getInstance(dl.get()).getPendingImports().get(0).getImportItems().length);
        dl.get().getSupportActionBar().setSelectedNavigationItem(0);
        awaitFolder("Audiobooks");  // the folder above the last import
        open("Series");
        // A folder waiting in the queue shows this text instead of its buttons.
        assertEquals(dl.get().getString(R.string.forlder_in_queue), text(R.id.libraryText));

        // a folder gone from Dropbox before it is queued: nothing is queued
        open("Audiobooks");
        open("Alice Tales");
        assertEquals(View.GONE, dl.get().findViewById(R.id.multiFolderButton).getVisibility());
        assertEquals(View.VISIBLE, dl.get().findViewById(R.id.singleFolderButton).getVisibility());
        // Deleted after the browser listed it, so the click asks Dropbox for a folder that no
        // longer exists.
        deleteTree(new File(root, "Audiobooks/Alice Tales"));
        dl.get().findViewById(R.id.singleFolderButton).performClick();
        DropboxAccount.awaitBackground();
        // Still only the Series import: the missing folder added nothing.
        assertEquals(1, BookDatabase.getInstance(dl.get()).getPendingImports().size());

        // the remembered folder is gone from Dropbox: the browser opens at the top
        deleteTree(new File(root, "Audiobooks"));
        dl.pause().stop().destroy();
        openDownloads();
        awaitFolder("Dropbox");
        // Falling back to the top raises no error toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void resumesPartialFilesAndBacksOff() throws Exception {
        wifi(true);
        File target = queueAliceTales();
        account.decoderKnows(target, "Audiobooks/Alice Tales");
        // what an interrupted run left: the first file whole, 1000 bytes of the second
        byte[] first = Files.readAllBytes(new File(root, "Audiobooks/Alice Tales/01 Alice.wav").toPath());
        byte[] second = Files.readAllBytes(new File(root, "Audiobooks/Alice Tales/02 Alice.wav").toPath());
        // The names are in lower case, as the service writes them, so it treats these files as its
        // own partial download.
        target.mkdirs();
        Files.write(new File(target, "01 alice.wav").toPath(), first);
        byte[] partial = new byte[1000];
        Arrays.fill(partial, (byte) 0x55);  // marked, to tell kept bytes from fetched ones
        Files.write(new File(target, "02 alice.wav").toPath(), partial);

        account.close();  // Dropbox unreachable: retries after 4 s, then 8 s
        // This run fails because Dropbox is unreachable and schedules a retry.
        DropboxAccount.runDownloadService();
        Thread.sleep(4000);  // the wall clock the service reads goes on with Robolectric's
        // After 4000 ms of real time and 3999 ms of looper time the retry is not yet due: no start
        // runs. One more millisecond reaches 4 s and runs one start, which fails again and
        // schedules the next try 8 s later.
        assertEquals(0, retryAfter(3999));
        assertEquals(1, retryAfter(1));
        // 7999 ms of the 8 s pass with no start; the account is then reopened, so the start due
        // after the last millisecond succeeds.
        assertEquals(0, retryAfter(7999));
        account = account.reopen();
        assertEquals(1, retryAfter(1));
        assertEquals("In library", row(0).get(2));
        // The whole first file is kept as it was.
        assertArrayEquals(first, Files.readAllBytes(new File(target, "01 alice.wav").toPath()));
        // The expected second file: the first 1000 marked bytes are kept and the rest comes from
        // the source at the same offsets, so only the missing tail was fetched.
        byte[] resumed = Arrays.copyOf(partial, second.length);
        System.arraycopy(second, 1000, resumed, 1000, second.length - 1000);
        assertArrayEquals(resumed, Files.readAllBytes(new File(target, "02 alice.wav").toPath()));
    }

    /** Lets Robolectric's clock go on by ms, then runs the service starts it brought. */
    int retryAfter(long ms) {
        // Only the Robolectric clock is moved on; the count of service starts comes from the
        // following call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return DropboxAccount.runDownloadService();
    }

    /** From the library: add book, downloads. */
    void openDownloads() {
        // Opens the add-books dialog; item 2 of its list is the downloads entry.
        main.get().newBook(null);
        Device.idle();
        // by its tag: the first start's welcome may open over it
        shadowOf((AlertDialog) ((android.app.DialogFragment) main.get().getFragmentManager()
                .findFragmentByTag("addBooksDialog")).getDialog()).clickOnItem(2);
        Device.idle();
        // Built from the intent the library started, so the screen gets the same extras as on a
        // device.
        dl = Robolectric.buildActivity(DownloadActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        Device.idle();
    }

    void signedIn() {
        openDownloads();
        DropboxAccount.answerSignIn();
        dl.pause().resume();
        awaitFolder("Dropbox");
    }

    /** Signed in, Audiobooks/Alice Tales queued as a book; returns its download folder. */
    File queueAliceTales() {
        signedIn();
        open("Audiobooks");
        open("Alice Tales");
        return queue(R.id.singleFolderButton);
    }

    void clickConnect() {
        // The connect button is a sibling of the browser in the cloud tab; every Button among
        // those siblings is clicked.
        ViewGroup cloud = (ViewGroup) dl.get().findViewById(R.id.browser_parent).getParent();
        for (int i = 0; i < cloud.getChildCount(); i++)
            if (cloud.getChildAt(i) instanceof Button)
                cloud.getChildAt(i).performClick();
        Device.idle();
    }

    static void deleteTree(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        // Each delete is asserted, so a file that could not be removed fails the test at once.
        assertTrue(file.delete());
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes an available, connected network the active one, of type Wi-Fi or mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps a folder button; returns the import's download folder once the queue tab shows it. */
    File queue(int button) {
        // The count before the click, so that exactly one new import can be checked for.
        int before = BookDatabase.getInstance(dl.get()).getPendingImports().size();
        dl.get().findViewById(button).performClick();
        DropboxAccount.await(() -> dl.get().getSupportActionBar().getSelectedNavigationIndex() == 1
                && queueList() != null && queueList().getAdapter().getCount() > 0);
        List<com.beltabex.bookplayer.download.ImportRecord> imports = BookDatabase.getInstance(dl.get()).getPendingImports();
        assertEquals(before + 1, imports.size());
        // The newest import is last in the list the database returns.
        return new File(imports.get(imports.size() - 1).getTargetPath());
    }

    ListView queueList() {
        return (ListView) dl.get().findViewById(R.id.queue);
    }

    List<String> row(int i) {
        // Idles first so the adapter reflects changes the service or a dialog made.
        Device.idle();
        // Builds a fresh row view from the adapter and reads its texts in order.
        return Device.texts(queueList().getAdapter().getView(i, null, queueList()));
    }

    /** Taps queue row 0 and the action at index i of its dialog. */
    void rowAction(int i) {
        // Always row 0: the tests keep at most one row in the queue when they use this.
        queueList().performItemClick(null, 0, 0);
        Device.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        Device.idle();
    }

    String text(int id) {
        return ((TextView) dl.get().findViewById(id)).getText().toString();
    }

    List<String> entries() {
        List<String> names = new ArrayList<>();
        ListView files = (ListView) dl.get().findViewById(R.id.files);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            names.add(((Directory.DirectoryEntry) files.getAdapter().getItem(i)).getName());
        return names;
    }

    void awaitFolder(String name) {
        // Waits for a load that is already under way before polling, since the current folder's
        // view may not exist yet.
        DropboxAccount.awaitBackground();  // a load under way
        DropboxAccount.await(() -> dl.get().findViewById(R.id.currentFolder) != null && text(R.id.currentFolder).equals(name));
    }

    void open(String name) {
        open0(name);
        awaitFolder(name);
    }

    void open0(String name) {
        // The position is the first match by name; each name listed here is unique in its folder.
        assertTrue(name + " not listed", entries().contains(name));
        ((ListView) dl.get().findViewById(R.id.files)).performItemClick(null, entries().indexOf(name), 0);
    }
}
