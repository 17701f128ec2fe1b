/*
 * Tests the book details screen, opened by long-pressing the library's first book (request code
 * 2). Each test starts from a fresh install holding one book, Dune, then edits, saves, cancels or
 * discards it and checks the library list and the database. Results go back to the main screen
 * through AddBooksTest.handBack. Cover pictures are created as PNG files with java.awt and
 * measured through the gallery's bitmaps less their frame. A picked image is simulated by
 * registering a stream for a content URI and replaying the chooser's result.
 */
package com.beltabex.bookplayer.addbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beltabex.bookplayer.Device;
import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.model.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Issue 10: book details, reached by a long-press on a book in the library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BookDetailsTest {

    /**
     * The book's folder under external storage, used as both the book path and the place where
     * cover pictures are written.
     */
    final File dune = new File(Environment.getExternalStorageDirectory(), "Books/Dune");
    BookPlayerActivity main;
    Intent started;
    int id;

    @Before
    public void setUp() throws Exception {
        Device.install();
        // The id of the one book every test works on.
        id = Device.addBook(dune, "Dune", "Frank", 1000, 1000);
    }

    static BookDatabase db() {
        return BookDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    static File png(File f, int width, int height) throws IOException {
        // The parent folder is created first; the image is a blank RGB picture of the given size.
        f.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Starts the app and long-presses the library's first book. */
    BookDetailsActivity openDetails() {
        main = Device.launch().get();
        ListView library = (ListView) main.findViewById(R.id.library_grid);
        library.getOnItemLongClickListener().onItemLongClick(library, library.getChildAt(0), 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 is the one the result is later handed back under.
        assertEquals(2, next.requestCode);
        started = next.intent;
        return Robolectric.buildActivity(BookDetailsActivity.class, started).setup().get();
    }

    void handBack(Activity details) {
        AddBooksTest.handBack(main, started, details);
    }

    /** The sizes of the cover gallery's pictures, without their frames. */
    static List<String> gallery(Activity details) {
        LinearLayout gallery = (LinearLayout) details.findViewById(R.id.galleryView);
        // The frame is 8 dp on each side, so 16 dp in all; at density 1.0 a 56x66 bitmap is
        // reported as "40x50".
        int frame = 2 * (int) (8 * details.getResources().getDisplayMetrics().density);
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // Each gallery child is an ImageView holding a BitmapDrawable.
            Bitmap b = ((BitmapDrawable) ((ImageView) gallery.getChildAt(i)).getDrawable()).getBitmap();
            sizes.add((b.getWidth() - frame) + "x" + (b.getHeight() - frame));
        }
        return sizes;
    }

    /** The details' discard menu item, then yes in the confirmation that asks `question`. */
    void discardConfirmed(int question) {
        BookDetailsActivity details = openDetails();
        shadowOf(details).clickMenuItem(R.id.discard);
        Device.idle();
        // The confirmation is found through the "deleteBook" fragment tag; its message tells a
        // plain book from an imported one.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) details.getFragmentManager()
                .findFragmentByTag("deleteBook")).getDialog();
        assertEquals(details.getString(question), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Runs after the confirmation so that the finished details screen's result reaches the
        // main screen.
        handBack(details);
    }

    @Test
    public void editAndSave() throws Exception {
        // Records a furthest position of 1500 ms, which saving the details must keep.
        db().updatePlaybackPosition(id, 500, 1500, new Date());
        BookDetailsActivity details = openDetails();
        ((EditText) details.findViewById(R.id.title)).setText("Dune Messiah ");
        ((EditText) details.findViewById(R.id.author)).setText(" Frank Herbert");
        details.findViewById(R.id.orderTagNum).performClick();

        // The add-from-gallery button: the picker answers with a document of a 40x50 picture.
        pick(details, new FileInputStream(png(new File(dune.getParentFile(), "picked.png"), 40, 50)));
        // A new picture goes first in the gallery.
        assertEquals("40x50", gallery(details).get(0));

        shadowOf(details).clickMenuItem(R.id.save);
        handBack(details);

        // Title and author are trimmed: "Dune Messiah " and " Frank Herbert" are saved as "Dune
        // Messiah/Frank Herbert".
        assertEquals(Arrays.asList("Dune Messiah/Frank Herbert"), AddBooksTest.rows((ListView) main.findViewById(R.id.library_grid)));
        Book book = (Book) main.getCurrentBook().getBooks().get(0);
        // Set by the tag-number tap above.
        assertEquals(Book.SortOrder.TAG, book.getTrackSort());
        assertEquals(40, book.getCover().getWidth());
        assertEquals(50, book.getCover().getHeight());
        // Editing the details left the playback data written before opening them.
        assertEquals(1500, book.furthestPosition);
    }

    /** The add-from-gallery button, then the picker's answer: a document of the given content. */
    static void pick(BookDetailsActivity details, InputStream image) {
        details.findViewById(R.id.addImageFromGallery).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivityForResult().intent;
        // The button starts a chooser, not a picker directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The content resolver returns the given stream when the details screen opens this URI.
        shadowOf(details.getContentResolver()).registerInputStream(picked, image);
        // Replays the chooser's success with the document URI as its data.
        shadowOf(details).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void picturesTheDecoderCannotReadStayOutOfTheGallery() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: such a file decodes to null
        java.nio.file.Files.write(new File(dune, "cover.jpg").toPath(), "not a picture".getBytes());
        BookDetailsActivity details = openDetails();
        // The junk cover.jpg adds no picture.
        assertEquals(4, gallery(details).size()); // the stored cover and three default covers
        pick(details, new java.io.ByteArrayInputStream("not a picture".getBytes()));
        // A picked document that doesn't decode adds no picture either.
        assertEquals(4, gallery(details).size());
    }

    @Test
    public void discardABook() throws Exception {
        // A bookmark tied to the book, so the discard can be seen to remove it.
        db().insertBookmark(id, 700, "Arrakis", 0);
        discardConfirmed(R.string.discard_book_dialog_title);

        assertEquals(0, main.getCurrentBook().getBooks().size());
        assertNull(db().getBook(id));
        // The book's bookmarks are removed with it.
        assertEquals(0, count("select count(*) from bookmarks"));
        // The audio file stays on disk for a plain book.
        assertTrue(new File(dune, "01 Dune.wav").exists());
    }

    static long count(String sql) {
        return android.database.DatabaseUtils.longForQuery(db().getReadableDatabase(), sql, null);
    }

    @Test
    public void discardAnImportedBook() throws Exception {
        SQLiteDatabase sql = db().getWritableDatabase();
        ContentValues values = new ContentValues();
        // An import row with state LIBRARY, pointing at the book and its folder.
        values.put("source_code", "dropbox");
        values.put("source_path", "/Dune");
        values.put("target_path", dune.getPath());
        values.put("state", "LIBRARY");
        values.put("book_id", id);
        long importId = sql.insert("imports", null, values);
        values.clear();
        // The import item refers to the row just inserted through its generated id.
        values.put("import_id", importId);
        values.put("file_path", "/dune/01 dune.wav");
        sql.insert("import_items", null, values);

        discardConfirmed(R.string.discard_imported_book_dialog_title);

        assertEquals(0, main.getCurrentBook().getBooks().size());
        // Discarding an imported book deletes its folder too.
        assertFalse(dune.exists());
        // Books, imports and import items are all empty, so the sum is zero.
        assertEquals(0, count("select count(*) from books") + count("select count(*) from imports")
                + count("select count(*) from import_items"));
    }

    @Test
    public void coverGalleryOrderAndCancel() throws Exception {
        // The stored cover first, then the folder's pictures less same-name same-size copies, then
        // three default covers.
        Bitmap stored = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        // Stores a 30x40 cover for the book, which must come first in the gallery.
        db().saveBook(id, "Dune", "Frank", dune.getPath(), 2000, "SMART", "SMART", stored, Book.STATE_ACTIVE);
        png(new File(dune, "cover.png"), 60, 60);
        // Same name and size as cover.png, so only one of the two is shown; back.png is kept.
        png(new File(dune, "Extras/cover.png"), 60, 60);
        png(new File(dune, "Extras/back.png"), 20, 20);
        BookDetailsActivity details = openDetails();
        List<String> gallery = gallery(details);
        // 6 = the stored cover + 2 folder pictures + 3 default covers.
        assertEquals(6, gallery.size());
        assertEquals("30x40", gallery.get(0));
        // The two folder pictures are sorted before comparing, so their order in the gallery is
        // not tested.
        assertEquals(Arrays.asList("20x20", "60x60"), Arrays.asList(
                gallery.subList(1, 3).stream().sorted().toArray()));

        details.findViewById(R.id.orderTagNum).performClick();
        ((EditText) details.findViewById(R.id.title)).setText("Other");
        shadowOf(details).clickMenuItem(R.id.cancel);
        // Cancel sets a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        handBack(details);
        assertEquals(Arrays.asList("Dune/Frank"), AddBooksTest.rows((ListView) main.findViewById(R.id.library_grid)));
        // Neither the track order nor the title change was saved.
        assertEquals(Book.SortOrder.SMART, db().getBook(id).getTrackSort());
    }
}
