/*
 * Builds one row per book in the activity's book list, showing title, author, cover and a thin
 * progress bar. Each getView call inflates a new row and draws a new 400x2 bitmap. The book that
 * is the activity's current book gets the theme's highlight colours for its title and author.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book;

public class LibraryAdapter extends BaseAdapter {
    BookPlayerActivity activity;
    
    public LibraryAdapter(BookPlayerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public int getCount() {
        // The count follows the activity's book list, so calling notifyDataSetChanged after
        // reloading that list updates the rows.
        return activity.getCurrentBook().getBooks().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Book book = activity.getCurrentBook().getBooks().get(position);
        // Compares by identity, so only the same Book object as currentBook is highlighted.
        boolean current = book == activity.getCurrentBook().currentBook;

        // inflate the library row
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup bookCoverWrapper = (ViewGroup)inflater.inflate(R.layout.library_book, parent, false);
        // Sets a minimum height of 90 density-independent pixels, for example 180 px at density
        // 2.0.
        bookCoverWrapper.setMinimumHeight((int)(90 * activity.getResources().getDisplayMetrics().density));

        ((TextView)bookCoverWrapper.findViewById(R.id.book_title))
            .setText(book.title);
        
        ((TextView)bookCoverWrapper.findViewById(R.id.book_title))
            .setTextColor(current ? activity.themeManager.colors.currentBookTitleColor :
                  activity.themeManager.colors.titleTextColor);
        
        ((TextView)bookCoverWrapper.findViewById(R.id.book_author))
            .setText(book.author);
        
        ((TextView)bookCoverWrapper.findViewById(R.id.book_author))
            .setTextColor(current ? activity.themeManager.colors.currentBookAuthorColor :
                activity.themeManager.colors.subtitleTextColor);
        
        ((ImageView)bookCoverWrapper.findViewById(R.id.book_cover))
            .setImageBitmap(book.getCover());

        // update the progress graphic
        Bitmap b = Bitmap.createBitmap(400, 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(b);
        
        // Within 2000 of totalDuration the book counts as finished, and the whole bar gets the
        // done paint.
        if (book.position + 2000 >= book.totalDuration) {
            c.drawPaint(activity.themeManager.paints.progressDonePaint);
        } else {
            c.drawPaint(activity.themeManager.paints.progressBackgroundPaint);
            // Float arithmetic gives the filled width rounded to the nearest pixel; for example,
            // position 30000 of 120000 gives 0.5 + 100, so 100 px.
            c.drawRect(new Rect(0, 0, (int)(0.5f + 400.0f * book.position / book.totalDuration), 2), activity.themeManager.paints.progressCurrentPaint);
        }
        ((ImageView)bookCoverWrapper.findViewById(R.id.book_progress)).setImageBitmap(b);
                
        // return the view
        return bookCoverWrapper;
    }
}
