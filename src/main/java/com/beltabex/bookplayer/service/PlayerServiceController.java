/*
 * Owns the activity's binding to LocalBookPlayerService. bind starts the connection, and
 * PlayerServiceConnection fills service once it is established. unbind releases the binding and
 * decides whether the service stops or keeps running in the foreground. ServiceLoadCallback
 * handles loads begun when a connection first hands a book to the player.
 */
package com.beltabex.bookplayer.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.task.WaitListener;

public class PlayerServiceController {
    final BookPlayerActivity activity;
    /**
     * Set by bind and cleared by unbind once the service has been stopped or notified, so a
     * repeated unbind does neither again.
     */
    boolean connecting;
    /**
     * Null until the connection callback runs and again after an unexpected disconnect.
     */
    public LocalBookPlayerService service;
    private final ServiceConnection connection = new PlayerServiceConnection(this);

    public PlayerServiceController(BookPlayerActivity activity) {
        this.activity = activity;
    }

    public void bind() {
        activity.bindService(new Intent(activity, LocalBookPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        connecting = true;
    }

    public void unbind(boolean quitting) {
        activity.unbindService(connection);
        if (service != null && connecting) {
            // With no book loaded, or when the user is quitting, the service stops itself;
            // otherwise it goes to the foreground with its notification so playback continues.
            if (service.player.book == null || quitting) {
                service.stopSelf();
            } else
                service.showNotification();
            connecting = false;
        }
    }

    public class ServiceLoadCallback implements WaitListener {
        private final Book book;

        public ServiceLoadCallback(Book book) {
            this.book = book;
        }

        @Override
        public void onWaitFinished(Boolean result) {
            // Unlike BookLoadCallback, success only refreshes the player's chapters, because the
            // connection already set the book on the player.
            if (result && book.getTracks() != null && book.loadError == null) {
                service.player.refreshChapters();
                Log.i("YAP", "Book \"" + book.title + "\" by " + book.author + " loaded.");
            } else
                Toast.makeText(activity, String.format(activity.getString(R.string.book_not_loaded), book.title, book.author), Toast.LENGTH_SHORT).show();
        }
    }
}
