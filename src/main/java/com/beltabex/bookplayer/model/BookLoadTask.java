/*
 * Runs Book.load on the pipeline handler's thread, then sends that handler message 100 with the
 * total duration as arg1; a load failure is stored in loadError instead.
 */
package com.beltabex.bookplayer.model;

import android.os.Handler;
import android.util.Log;

class BookLoadTask implements Runnable
{
    final Book book;

    BookLoadTask(Book book)
    {
        this.book = book;
    }

    @Override
    public void run()
    {
        try
        {
            book.load();

            Handler handler = book.pipeline.getHandler();
            handler.sendMessage(handler.obtainMessage(100, book.totalDuration, 0));
        }
        catch (BookFileException | RuntimeException e)
        {
            Log.e("Book", "Track Load Exception", e);
            book.loadError = e;
        }

        // Set after success and failure alike, so the waiting condition ends either way.
        book.loaded = true;
    }
}
