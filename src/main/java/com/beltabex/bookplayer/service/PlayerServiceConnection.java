/*
 * Completes a bind to LocalBookPlayerService for the controller and its activity. It stores the
 * service in the controller, drops the foreground notification and hands the service the
 * activity's handler and the pipeline thread. It then makes the service's player and the activity
 * agree on one Book instance, and registers for media buttons.
 */
package com.beltabex.bookplayer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.pipeline.PipelineThread;

import java.util.List;

class PlayerServiceConnection implements ServiceConnection {
    final PlayerServiceController owner;

    PlayerServiceConnection(PlayerServiceController owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        owner.service = ((LocalBookPlayerService.LocalBinder) binder).getService();
        owner.service.hideNotification();
        owner.service.handler = owner.activity.handler;
        PipelineThread.getInstance().setService(owner.service);
        // If the service already holds a book, the activity's list entry with the same id is
        // replaced by that instance and made current; with no matching id, neither the list nor
        // currentBook changes. Otherwise the activity's current book is handed to the player and
        // loaded asynchronously, and ServiceLoadCallback refreshes chapters when loading ends.
        if (owner.service.player.book != null) {
            // The service already plays a book: put its instance into the activity's list
            List<Book> books = owner.activity.getCurrentBook().getBooks();
            for (int i = 0; i < books.size(); i++) {
                if (books.get(i).id == owner.service.player.book.id) {
                    books.remove(i);
                    books.add(i, owner.service.player.book);

                    owner.activity.getCurrentBook().currentBook = owner.service.player.book;
                    break;
                }
            }
        } else if (owner.activity.getCurrentBook().currentBook != null) {
            Book tmpBook = owner.activity.getCurrentBook().currentBook;
            owner.service.player.setBook(owner.activity.getCurrentBook().currentBook);

            tmpBook.loadAsync(owner.new ServiceLoadCallback(tmpBook));
        }

        owner.service.player.registerMediaButton();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        owner.service = null;
    }
}
