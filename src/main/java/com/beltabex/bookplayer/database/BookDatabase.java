/*
 * Keeps an audiobook player's library, bookmarks, session data and download imports in one SQLite
 * database opened once per process. Callers get the shared helper through getInstance, whose
 * constructor opens a writable connection right away, so schema creation and upgrades run before
 * any other call. Book queries build Book and Library objects, and bookmarks are loaded along with
 * each book. Imports move through ImportState values: saveImport stores them as PRELIMINARY,
 * updateImportTarget makes them ACTIVE, and pause, resume and cancel requests set action_flag.
 * writeImport reads that flag so a user's choice is not overwritten by the downloader's own state.
 */
package com.beltabex.bookplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.download.QueueItem;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.Library;
import com.beltabex.bookplayer.download.DownloadEntry;
import com.beltabex.bookplayer.download.DownloadProvider;
import com.beltabex.bookplayer.download.ImportItem;
import com.beltabex.bookplayer.download.ImportRecord;
import com.beltabex.bookplayer.download.ImportState;
import com.beltabex.bookplayer.text.SqlEscaper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookDatabase extends SQLiteOpenHelper {

    /**
     * The single connection opened in the constructor; getDatabase returns it and release leaves
     * it open, so every method shares it.
     */
    private final SQLiteDatabase database;
    private static BookDatabase instance;

    /**
     * Target schema version; onCreate reads it to decide how far to run upgrades after building
     * the first schema.
     */
    int version;

    /**
     * Lazily creates one shared helper; synchronized so two threads cannot each build an instance
     * and open a second connection.
     */
    public static synchronized BookDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookDatabase(context);
        }
        return instance;
    }

    public BookDatabase(Context context) {
        // Database name and version come from string resources, and the version text must parse as
        // an int or construction throws NumberFormatException.
        this(context, context.getString(R.string.db_name), null, Integer.parseInt(context.getString(R.string.db_version)));
    }

    public BookDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Must be set before getWritableDatabase, because that call may run onCreate, which reads
        // version; if the order were swapped, onCreate would see 0 and run onUpgrade(db, 1, 0).
        this.version = version;
        // Opening here triggers onCreate or onUpgrade inside construction, so a schema failure
        // surfaces from getInstance.
        database = getWritableDatabase();
    }

    public synchronized void insertBookmark(int bookId, int offset, String description, int colorInd) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("offset", offset);
        values.put("description", description);
        values.put("color_ind", colorInd);
        db.insert("bookmarks", null, values);

        release(db);
    }

    /**
     * Turns each row of c into a Book with its bookmarks and appends it to lib; the columns must
     * come in the order selected by loadLibrary and loadOtherBooks (_id, folder, title, author,
     * folder_sort, file_sort, duration_ms, current_position_ms, watermark_ms, cover_image).
     */
    private void loadBooks(SQLiteDatabase db, Cursor c, Library lib, int currentBookId) {

        List<Book> libBooks = lib.getBooks();

        if (c.moveToFirst()) {
            //fetch book
            while (!c.isAfterLast()) {
                int id = c.getInt(0);
                String folder = c.getString(1);
                String title = c.getString(2);
                String author = c.getString(3);
                // The stored sort text must match a SortOrder constant name; any other value makes
                // valueOf throw IllegalArgumentException.
                Book.SortOrder folderSort = Book.SortOrder.valueOf(c.getString(4));
                Book.SortOrder fileSort = Book.SortOrder.valueOf(c.getString(5));
                int length = c.getInt(6);
                // Position and watermark columns may be NULL for books never played, so they fall
                // back to 0 rather than reading NULL.
                int position = c.isNull(7) ? 0 : c.getInt(7);
                int watermark = c.isNull(8) ? 0 : c.getInt(8);
                Bitmap coverImg = null;
                if (!c.isNull(9)) {
                    byte[] bArray = c.getBlob(9);
                    // decodeByteArray returns null for bytes it cannot decode, so the book then
                    // simply has no cover.
                    coverImg = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
                }

                // Status is not selected here; every book built this way gets STATE_ACTIVE, which
                // matches the status filter both callers use.
                Book b = new Book(id, title, author, folder, folderSort, fileSort, length, position, watermark, coverImg, Book.STATE_ACTIVE);

                //load bookmarks
                Cursor pc = db.rawQuery("select offset, description, color_ind from bookmarks where book_id = " + id + " order by offset", null);
                if (pc.moveToFirst()) {
                    while (!pc.isAfterLast()) {
                        Book.Bookmark bm = new Book.Bookmark(pc.getInt(0), pc.getString(1), pc.getInt(2));
                        b.bookmarks.add(bm);
                        pc.moveToNext();
                    }
                }
                pc.close();

                libBooks.add(b);

                // When the session's current book is among the rows, lib.currentBook points at
                // that same Book object instead of a copy.
                if (id == currentBookId) {
                    lib.currentBook = b;
                }
                c.moveToNext();
            }
        }
        // Closes the caller's cursor, so callers must not use c afterwards.
        c.close();
    }

    public synchronized void deleteRemovedBooks() {
        SQLiteDatabase db = getDatabase();

        // Removes only books rows marked removed; it does not touch bookmarks, imports or session.
        db.delete("books", "status = '" + Book.STATUS_REMOVED + "'", null);

        release(db);
    }

    /**
     * Kept as a paired call after each getDatabase so connection handling can change in one place.
     */
    private void release(SQLiteDatabase db) {
        // The shared connection is kept open; nothing to release.
    }

    public synchronized void deleteBook(int bookId) {
        SQLiteDatabase db = getDatabase();

        // The three statements run as one unit, so a failure partway leaves bookmarks, book and
        // session unchanged.
        db.beginTransaction();
        try {
            db.execSQL("delete from bookmarks where book_id = " + bookId);
            db.execSQL("delete from books where _id = " + bookId);
            // If the deleted book was the session's current book, current_book_id becomes -1, the
            // same "no book" value onCreate seeds; any other id is written back unchanged.
            db.execSQL("update session set current_book_id = case current_book_id when " + bookId + " then -1 else current_book_id end");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        release(db);
    }

    public synchronized void deleteBookmark(int bookId, int offset) {
        SQLiteDatabase db = getDatabase();

        // Bookmarks are found by book and offset, so two bookmarks at the same offset of one book
        // are deleted together.
        db.execSQL("delete from bookmarks where book_id=" + bookId + " and offset=" + offset);

        release(db);
    }

    public synchronized void deleteImportsForBook(int bookId) {

        deleteImports("book_id = " + bookId);
    }

    public synchronized void deleteImport(int importId) {

        deleteImports("_id = " + importId);
    }

    /**
     * criteria is a WHERE fragment on imports, such as "book_id = 5", used both in the subquery
     * and in the final delete.
     */
    private void deleteImports(String criteria) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            // Items go first because the subquery finds them through imports rows that the next
            // statement deletes; with the order reversed, the items would be left behind.
            db.execSQL("delete from import_items where import_id in (select _id from imports where " + criteria + ")");
            db.execSQL("delete from imports where " + criteria);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        release(db);
    }

    public synchronized List<ImportRecord> getPendingImports() {
        SQLiteDatabase db = getDatabase();

        final ArrayList<ImportRecord> records = new ArrayList<ImportRecord>();
        // Returns imports whose state is in ImportState.toSqlList(), oldest first by _id.
        final Cursor c = db.rawQuery("select _id, source_code, source_auth_token, source_path, target_path, state, action_flag from imports" +
                "   where state in (" + ImportState.toSqlList() + ") order by _id", null);
        while (c.moveToNext()) {
            // readImport also clears action_flag for each returned import as a side effect.
            records.add(readImport(db, c));
        }
        c.close();

        release(db);
        return records;
    }

    /**
     * Unlike loadBooks, reads the stored status and passes it to Book; returns null when no row
     * has this id.
     */
    public synchronized Book getBook(int id) {
        Book b = null;

        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery("select folder, title, author, folder_sort , file_sort, duration_ms,  current_position_ms,  watermark_ms, status, cover_image from books where _id=" + id, null);

        if (c.moveToFirst()) {
            String folder = c.getString(0);
            String title = c.getString(1);
            String author = c.getString(2);
            Book.SortOrder folderSort = Book.SortOrder.valueOf(c.getString(3));
            Book.SortOrder fileSort = Book.SortOrder.valueOf(c.getString(4));
            int length = c.getInt(5);
            int position = c.isNull(6) ? 0 : c.getInt(6);
            int watermark = c.isNull(7) ? 0 : c.getInt(7);
            String status = c.getString(8);
            Bitmap coverImg = null;
            if (!c.isNull(9)) {
                byte[] bArray = c.getBlob(9);
                coverImg = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
            }

            c.close();
            release(db);

            b = new Book(id, title, author, folder, folderSort, fileSort, length, position, watermark, coverImg, status);
        } else {
            c.close();
            release(db);
        }

        return b;
    }

    /**
     * Returns null when the book does not exist, has no stored cover, or the bytes cannot be
     * decoded.
     */
    public synchronized Bitmap getCoverImage(int bookId) {
        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery("select cover_image from books where _id = " + bookId, null);
        Bitmap image = null;
        if (c.moveToFirst() && !c.isNull(0)) {
            byte[] bArray = c.getBlob(0);
            image = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
        }
        c.close();

        release(db);
        return image;
    }

    /**
     * A null status matches books of any status; with several matches the smallest _id wins, and
     * -1 means none.
     */
    public synchronized int findBookId(String folder, String status) {
        int[] found = queryBookIds("folder = '" + SqlEscaper.escape(folder) + "'" + (status != null ? " and status='" + status + "'" : ""));
        return found.length == 0 ? -1 : found[0];
    }

    /**
     * Narrows candidates with a LIKE on the last path segment, then compares canonical paths so
     * different spellings of one folder match. Example: "/sdcard/Books/Dune" gives i at the last
     * '/', so the pattern is '%/Dune'.
     */
    public synchronized int findBookIdByPath(String path, String status) {
        int res = -1;
        int i = path.lastIndexOf('/');

        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery("select _id, folder from books where folder like '%"
                + SqlEscaper.escape(path.substring(i)) + "'" +
                (status != null ? " and status='" + status + "'" : ""), null);
        try {
            File f = new File(path);
            String p = f.getCanonicalPath();
            // Every candidate is checked and the last matching row wins; -1 stays when none
            // matches.
            while (c.moveToNext()) {
                f = new File(c.getString(1));
                if (f.getCanonicalPath().equals(p)) {
                    res = c.getInt(0);
                }
            }
        } catch (IOException e) {
            Log.w("Looking for book", e.getMessage(), e);
        }
        c.close();

        release(db);
        return res;
    }

    /**
     * clause is appended as a WHERE body; ids come back ascending, and an empty array means no
     * match.
     */
    private synchronized int[] queryBookIds(String clause) {
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery("select _id from books where " + clause + " order by _id", null);
        List<Integer> range = new ArrayList<Integer>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                range.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        }
        cursor.close();

        release(db);

        int[] res = new int[range.size()];

        for (int i = 0; i < range.size(); i++) {
            res[i] = range.get(i);
        }

        return res;
    }

    public synchronized String getSourceCode(int bookId) {

        SQLiteDatabase db = getDatabase();

        // A book can have several imports; only the first row's source code is returned, and null
        // means none.
        Cursor c = db.rawQuery("select source_code from imports where book_id = " + bookId, null);
        String code = null;
        if (c.moveToFirst()) {
            code = c.getString(0);
        }
        c.close();

        release(db);

        return code;
    }

    /**
     * Builds an ImportRecord from a row in getPendingImports' column order, then loads its items
     * with a second query on the same connection.
     */
    private ImportRecord readImport(SQLiteDatabase db, Cursor c) {
        ImportRecord record = new ImportRecord();
        record.setImportId(c.getInt(0));
        record.setSource(DownloadProvider.fromId(c.getString(1)));
        record.setSourceAuthToken(c.getString(2));
        record.setSourcePath(c.getString(3));
        record.setTargetPath(c.getString(4));
        record.setState(ImportState.valueOf(c.getString(5)));
        // A pending user action is considered seen once the record is read, so the flag is reset
        // to 0 in the database.
        if (c.getInt(6) != 0) {
            ContentValues values = new ContentValues();
            values.put("action_flag", 0);
            db.update("imports", values, "_id = " + record.getImportId(), null);
        }

        final ArrayList<ImportItem> items = new ArrayList<ImportItem>();
        Cursor itemCursor = db.rawQuery("select _id, file_path, is_directory, file_size, bytes_downloaded, revision from import_items where import_id = " +
                record.getImportId() + " order by _id", null);
        while (itemCursor.moveToNext()) {
            ImportItem item = new ImportItem();
            item.setId(itemCursor.getInt(0));
            item.setFilePath(itemCursor.getString(1));
            // is_directory is stored as an integer; only 1 counts as a directory.
            item.setDirectory(itemCursor.getInt(2) == 1);
            item.setFileSize(itemCursor.getLong(3));
            item.setBytesDownloaded(itemCursor.getLong(4));
            item.setRevision(itemCursor.getString(5));
            items.add(item);
        }
        record.setImportItems(items.toArray(new ImportItem[0]));

        itemCursor.close();

        return record;
    }

    private SQLiteDatabase getDatabase() {
        return database;
    }

    public long getNextDownloadTs() {
        SQLiteDatabase db = getDatabase();

        // session holds one row, seeded by onCreate, so moveToFirst is expected to land on it.
        Cursor c = db.rawQuery("select next_download_ts from session", null);

        long ts = 0;
        c.moveToFirst();
        // A NULL timestamp, as on a fresh install before any download is scheduled, yields 0.
        if (!c.isNull(0)) {
            ts = c.getLong(0);
        }

        c.close();
        release(db);

        return ts;
    }

    public synchronized int[] getRemovedBookIds() {
        return queryBookIds("status='" + Book.STATUS_REMOVED + "'");
    }

    /**
     * Lists imports with their byte totals for display; the inner join leaves out imports that
     * have no items, and PRELIMINARY and TO_BE_DELETED imports are hidden.
     */
    public List<QueueItem> getImportSummaries() {

        final List<QueueItem> items = new ArrayList<QueueItem>();

        SQLiteDatabase db = getDatabase();

        final Cursor c = db.rawQuery("select i._id, i.source_code, i.source_path, i.state, sum(ii.file_size) totla_bytes, sum(ii.bytes_downloaded) downloaded_bytes" +
                                "  from imports i join import_items ii on i._id = ii.import_id" +
                                " where i.state not in ('" + ImportState.PRELIMINARY.name() + "','" + ImportState.TO_BE_DELETED.name() + "')" +
                                " group by i.source_code, i.source_path, i.state order by i._id",
                null);

        while (c.moveToNext()) {
            QueueItem item = new QueueItem();
            item.setOrder(c.getInt(0));
            item.setSource(DownloadProvider.fromId(c.getString(1)));
            item.setBookPath(c.getString(2));
            item.setState(ImportState.valueOf(c.getString(3)));
            item.setBytesTotal(c.getLong(4));
            item.setBytesDownloaded(c.getLong(5));

            items.add(item);
        }

        c.close();

        return items;
    }

    /**
     * An id of 0 or less inserts a new book and returns its new id; a positive id updates that row
     * and returns the same id.
     */
    public synchronized int saveBook(int id, String title, String author, String folder, int durationMs, String folderSort, String fileSort, Bitmap cover, String status) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("author", author);
        values.put("folder", folder);
        values.put("duration_ms", durationMs);
        values.put("folder_sort", folderSort);
        values.put("file_sort", fileSort);
        values.put("status", status);
        // A new book starts with no furthest position; an update keeps the stored one.
        if (id <= 0) {
            values.put("watermark_ms", 0);
        }
        // A null cover leaves cover_image out of values, so an update keeps the stored image
        // instead of clearing it.
        if (cover != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            cover.compress(Bitmap.CompressFormat.PNG, 100, os);
            values.put("cover_image", os.toByteArray());
        }

        if (id <= 0) {
            db.insert("books", null, values);
            // books uses AUTOINCREMENT, so sqlite_sequence holds the last id handed out; read
            // right after the insert on the same connection, it is the new book's id, or -1 if the
            // row is NULL.
            Cursor cr = db.rawQuery("select seq  from sqlite_sequence where name = 'books'", null);
            cr.moveToFirst();
            id = cr.isNull(0) ? -1 : cr.getInt(0);
            cr.close();
        } else {
            db.update("books", values, "_id=" + id, null);
        }

        release(db);

        return id;
    }

    /**
     * Returns the state of an import for this source and folder, ignoring FAILED and TO_BE_DELETED
     * ones; null means no such import.
     */
    public synchronized ImportState findImportState(String folder, DownloadProvider source) {

        SQLiteDatabase db = getDatabase();

        Cursor c = db.rawQuery("select state" +
                " from imports" +
                " where source_code = ? and source_path = ? and state not in ('" +
                ImportState.FAILED + "','" + ImportState.TO_BE_DELETED + "')",
                new String[]{String.valueOf(source.getId()), String.valueOf(folder)});

        ImportState state = null;
        if (c.moveToFirst()) {
            state = ImportState.valueOf(c.getString(0));
        }
        c.close();

        release(db);

        return state;
    }

    public synchronized Library loadLibrary() {
        SQLiteDatabase db = getDatabase();

        //read current book id
        int currentBookId;
        // parent_directory is selected but not read here; only current_book_id is used, with NULL
        // taken as -1.
        Cursor c = db.rawQuery("select current_book_id,  parent_directory from session", null);
        c.moveToFirst();
        currentBookId = c.isNull(0) ? -1 : c.getInt(0);
        c.close();

        //load books
        c = db.rawQuery(
                "select _id, folder, title, author, folder_sort , file_sort, duration_ms,  current_position_ms,  watermark_ms, cover_image" +
                        " from books" +
                        " where status='" + Book.STATE_ACTIVE + "'" +
                        " order by last_time_played desc, title"
                , null);


        Library lib = new Library();

        loadBooks(db, c, lib, currentBookId);

        release(db);
        return lib;
    }

    /**
     * Adds active books not already in lib, for example after a partial load.
     */
    public synchronized void loadOtherBooks(Library lib) {

        SQLiteDatabase db = getDatabase();

        // Starting the list with -1 keeps "not in (...)" valid when lib is empty; with books 3 and
        // 7 loaded, the clause becomes "not in (-1,3,7)".
        StringBuffer loadedBookIds = new StringBuffer("-1");
        for (Book b : lib.getBooks()) {
            loadedBookIds.append(',').append(b.id);
        }

        Cursor c = db.rawQuery(
                "select _id, folder, title, author, folder_sort , file_sort, duration_ms,  current_position_ms,  watermark_ms, cover_image" +
                        " from books" +
                        " where status='" + Book.STATE_ACTIVE + "' and _id not in (" + loadedBookIds + ")" +
                        " order by last_time_played desc, title"
                , null);

        // Passing -1 as the current id leaves lib.currentBook as it was, since AUTOINCREMENT ids
        // start at 1.
        loadBooks(db, c, lib, -1);

        release(db);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 1 schema only; later columns such as status, color_ind and the import
        // tables come from onUpgrade steps.
        db.execSQL("CREATE TABLE books (_id integer primary key autoincrement, folder text, title text, author text, folder_sort text, file_sort text, cover_image, duration_ms integer, current_position_ms integer, watermark_ms integer, was_ever_played integer, last_time_played text)");
        db.execSQL("CREATE TABLE bookmarks (_id integer primary key,  book_id integer, offset integer, description text)");
        db.execSQL("CREATE TABLE session (_id integer,  current_book_id integer)");
        // Seeds the single session row that later updates and reads depend on, with -1 meaning no
        // current book.
        db.execSQL("insert into session(_id ,current_book_id) values (1,-1)");
        // A fresh install at version N first builds version 1 and then replays each upgrade step,
        // so new and upgraded databases end with the same schema.
        if (version != 1) {
            onUpgrade(db, 1, version);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Splits a multi-step jump into single steps run in order. Example 1→4: 1→2 runs case 2,
        // then 2→4 splits into 2→3 (case 3) and 3→4 (case 4).
        if (newVersion - oldVersion > 1) {
            onUpgrade(db, oldVersion, oldVersion + 1); //one-by-one upgrade
            onUpgrade(db, oldVersion + 1, newVersion);
        } else {
            // Each case applies the change for reaching that version from the previous one;
            // versions without a case change nothing.
            switch (newVersion) {
                case 2: {
                    db.execSQL("alter table session add column parent_directory text");
                }
                break;
                case 3: {
                    // Rows that exist when the column is added take the default, so books from
                    // older versions start as STATUS_REMOVED; saveBook always writes status
                    // explicitly.
                    db.execSQL("alter table books add column status default '" + Book.STATUS_REMOVED + "'");
                }
                break;
                case 4: {
                    db.execSQL("alter table bookmarks add column color_ind integer");
                    // Gives existing bookmarks a color index from 0 to 2 in turn, for example _id
                    // 7 gets 1.
                    db.execSQL("update bookmarks set color_ind = _id%3");
                }
                break;
                case 5: {
                    db.execSQL("alter table session add column next_download_ts integer");
                    db.execSQL("create table imports (_id integer primary key autoincrement, source_code text, source_auth_token, source_path text, target_path text, state text, action_flag integer default 0, book_id integer)");
                    db.execSQL("create table import_items (_id integer primary key autoincrement, import_id integer references imports(_id), file_path text, is_directory integer default 0, file_size integer, revision text, bytes_downloaded integer)");
                    db.execSQL("create index  import_items_I1 on import_items (import_id)");
                }
                break;
            }
        }
    }

    /**
     * Replaces any earlier import with the same source and name, together with its items, by a new
     * PRELIMINARY import with one item per file and nothing downloaded yet.
     */
    public synchronized void saveImport(DownloadProvider source, DownloadEntry download) {

        SQLiteDatabase db = getDatabase();

        db.beginTransaction();
        long importId;
        try {

            db.execSQL("delete from import_items where import_id in (select _id from imports where source_path = ? and source_code=?)", new Object[]{download.getName(), source.getId()});
            db.execSQL("delete from imports where source_path = ? and source_code=?", new Object[]{download.getName(), source.getId()});

            final ContentValues values = new ContentValues();
            values.put("source_code", source.getId());
            values.put("source_auth_token", download.getPath());
            values.put("source_path", download.getName());
            values.put("state", ImportState.PRELIMINARY.name());

            // insert returns the new row id, which each import_items row uses as its import_id.
            importId = db.insert("imports", null, values);

            for (DownloadEntry.FileItem fi : download.getFiles()) {
                // The same ContentValues is reused, so it is cleared to drop the keys from the
                // imports row and from the previous file.
                values.clear();
                values.put("import_id", importId);
                values.put("is_directory", 0);
                values.put("bytes_downloaded", 0);
                values.put("file_path", fi.name);
                values.put("file_size", fi.size);
                values.put("revision", fi.revision);
                db.insert("import_items", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        release(db);

        download.setBytesDownloaded(importId);

    }

    /**
     * Stores where the import will be written and moves it to ACTIVE in one update.
     */
    public synchronized void updateImportTarget(long importId, String targetPath) {
        SQLiteDatabase db = getDatabase();

        final ContentValues values = new ContentValues();
        values.put("target_path", targetPath);
        values.put("state", ImportState.ACTIVE.name());
        db.update("imports", values, "_id = " + importId, null);

        release(db);
    }

    public synchronized void setCurrentBook(int bookId) {

        SQLiteDatabase db = getDatabase();

        db.execSQL("update session set current_book_id=" + bookId + " where _id=1");

        release(db);
    }

    /**
     * Writes the record and the item together so progress and state stay in step; either argument
     * may be null and is then skipped.
     */
    public synchronized void saveProgress(ImportRecord record, ImportItem item) {

        SQLiteDatabase db = getDatabase();

        db.beginTransaction();
        try {
            if (record != null) {
                writeImport(db, record);
            }
            if (item != null) {
                writeImportItem(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        release(db);
    }

    public synchronized void updateBookmarkDescription(int bookId, int offset, String description) {
        SQLiteDatabase db = getDatabase();

        // Only the description is a bound argument; book id and offset are numbers placed in the
        // SQL text.
        db.execSQL("update bookmarks set description = ? where book_id=" + bookId + " and offset=" + offset, new Object[]{description});

        release(db);

    }

    public synchronized void updatePlaybackPosition(int bookId, int position, int watermark, Date lastPlayedDate) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put("current_position_ms", position);
        values.put("watermark_ms", watermark);
        // The timestamp is stored as text with the largest fields first, so ordering by
        // last_time_played as text follows time order while the zone offset stays the same.
        values.put("last_time_played", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(lastPlayedDate));

        db.update("books", values, "_id=" + bookId, null);

        release(db);

    }

    public synchronized void updateDuration(int bookId, int duration) {

        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        values.put("duration_ms", duration);

        database.update("books", values, "_id=" + bookId, null);

        release(database);

    }

    /**
     * Writes the downloader's view of an import without overriding a user request; nothing happens
     * when the import row no longer exists.
     */
    private void writeImport(SQLiteDatabase db, ImportRecord record) {

        Cursor c = db.rawQuery("select action_flag, state from imports where _id = " + record.getImportId(), null);
        if (c.moveToFirst()) {
            int flag = c.getInt(0);

            final ContentValues values = new ContentValues();
            String importRecordState = record.getState().name();
            //if current state is system(active, paused) and there is an action: don't update
            if (!(importRecordState.equals(ImportState.ACTIVE.name()) || importRecordState.equals(ImportState.PAUSED.name())) || flag == 0) {
                values.put("state", importRecordState);
            } else {
                record.setState(ImportState.valueOf(c.getString(1)));
            }
            // The flag is cleared in both branches, so a user action overrides at most one write.
            values.put("action_flag", 0);
            if (record.getBookId() != null) {
                values.put("book_id", record.getBookId());
            }
            db.update("imports", values, "_id = " + record.getImportId(), null);
        }
        c.close();
    }

    /**
     * Only the downloaded byte count is saved; other item fields stay as saveImport stored them.
     */
    private void writeImportItem(SQLiteDatabase db, ImportItem item) {
        final ContentValues values = new ContentValues();
        values.put("bytes_downloaded", item.getBytesDownloaded());
        db.update("import_items", values, "_id = " + item.getId(), null);
    }

    public synchronized void saveImportRecord(ImportRecord record) {

        SQLiteDatabase db = getDatabase();

        writeImport(db, record);

        release(db);
    }

    public void setNextDownloadTs(long ts) {

        SQLiteDatabase db = getDatabase();

        final ContentValues values = new ContentValues();
        values.put("next_download_ts", ts);
        // No WHERE clause, so every session row is updated; onCreate creates just one.
        db.update("session", values, null, null);

        release(db);
    }

    /**
     * Resume works only from PAUSED, pause only from ACTIVE, and cancel from ACTIVE, FAILED or
     * PAUSED; false means the import is missing or not in an allowed state.
     */
    public boolean resumeImport(long importId) {
        return updateImportState(importId, new ImportState[]{ImportState.PAUSED}, ImportState.ACTIVE);
    }

    public boolean pauseImport(long importId) {
        return updateImportState(importId, new ImportState[]{ImportState.ACTIVE}, ImportState.PAUSED);
    }

    public boolean cancelImport(long importId) {
        return updateImportState(importId, new ImportState[]{ImportState.ACTIVE, ImportState.FAILED, ImportState.PAUSED}, ImportState.TO_BE_DELETED);
    }

    private synchronized boolean updateImportState(long importId, ImportState[] legitStates, ImportState newState) {

        boolean res = true;
        SQLiteDatabase db = getDatabase();

        final Cursor c = db.rawQuery("select state from imports where _id = " + importId, null);
        if (c.moveToFirst()) {
            // Arrays.binarySearch needs legitStates sorted by enum ordinal; an unsorted list can
            // miss a match and reject a valid transition.
            if( Arrays.binarySearch(legitStates, ImportState.valueOf(c.getString(0))) >=0 ) {
                final ContentValues values = new ContentValues();
                // Setting action_flag marks this as a user action, so the next writeImport keeps
                // this state rather than the downloader's.
                values.put("action_flag", 1);
                values.put("state", newState.name());
                db.update("imports", values, "_id = " + importId, null);
            } else {
                res = false;
            }
        } else {
            res = false;
        }
        c.close();

        release(db);

        return res;
    }

}
