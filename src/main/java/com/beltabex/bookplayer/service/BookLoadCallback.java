/*
 * Finishes an asynchronous book load started from the activity. On success it installs the book in
 * the service's player and marks it current in the activity, then saves it as the current book in
 * the database and, if asked, switches to the playing tab. On failure it shows a short toast
 * naming the book.
 */
package com.beltabex.bookplayer.service;

import android.util.Log;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.task.WaitListener;

public class BookLoadCallback implements WaitListener {
    private final Book book;
    private final BookPlayerActivity activity;
    private final boolean resumeAfterLoad;

    public BookLoadCallback(Book book, BookPlayerActivity activity, boolean resumeAfterLoad) {
        this.book = book;
        this.activity = activity;
        this.resumeAfterLoad = resumeAfterLoad;
    }

    @Override
    public void onWaitFinished(Boolean result) {
        // Success needs all three: a true result, a non-null track list and no load error; if any
        // one fails, the toast is shown instead.
        if (result && book.getTracks() != null && book.loadError == null) {
            // Locking on the player makes setBook, refreshChapters and the activity's currentBook
            // change appear as one step to other code that locks on the same player.
            synchronized (activity.playerService.service.player) {
                activity.playerService.service.player.setBook(book);
                activity.playerService.service.player.refreshChapters();
                activity.getCurrentBook().currentBook = book;
            }
            Log.i("YAP", "Book \"" + book.title + "\" by " + book.author + " loaded.");
            BookDatabase.getInstance(activity).setCurrentBook(book.id);
            if (resumeAfterLoad)
                activity.showPlayingTab();
        } else
            Toast.makeText(activity, String.format(activity.getString(R.string.book_not_loaded), book.title, book.author), Toast.LENGTH_SHORT).show();
    }
}
