/*
 * Whole-book seek bar: a BookProgressView with an inflated SeekBar stacked on top, the bar's range
 * fixed at 0–200. updateProgress reads the activity's current book and passes its position in
 * seconds to the progress view. On its first call it applies the themed drawable and thumb. It
 * maps the position and the furthest position to the bar's primary and secondary progress.
 */
package com.beltabex.bookplayer.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;
import com.beltabex.bookplayer.model.Book;

public class BookLine extends SeekBarFrame {
    private int layoutId;
    BookProgressView progressView;
    boolean initialized;
    public boolean changed;

    public BookLine(Context context) {
        super(context);
        init(context);
    }

    public BookLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        progressView = new BookProgressView(context);
        // The context must be a BookPlayerActivity, and activity must be set before the padding
        // below reads its theme sizes.
        activity = (BookPlayerActivity) context;
        progressView.owner = this;
        addView(progressView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        layoutId = R.layout.book_line;
        seekBar = (SeekBar) inflater.inflate(layoutId, null);
        seekBar.setPadding(activity.themeManager.sizes.barPaddingLeft,
                activity.themeManager.sizes.barPaddingTop, activity.themeManager.sizes.barPaddingRight, 0);

        // With 200 steps, each step is half a percent of the book's total duration.
        seekBar.setMax(200);

        seekBar.setOnSeekBarChangeListener(new BookLineSeekListener(this));

        addView(seekBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    public synchronized void invalidateProgress() {
        progressView.invalidate();
    }

    public synchronized void updateProgress() {
        Book book = activity.getCurrentBook().currentBook;
        // Rounds milliseconds to the nearest second: 1499 gives 1, 1500 gives 2.
        progressView.position = (book.position + 500) / 1000;
        progressView.invalidate();

        // The themed progress drawable and thumb are applied once, on the first update, and not
        // during construction.
        if (!initialized) {
            SeekBarDrawables.BarStyle barStyle = SeekBarDrawables.BarStyle.BOOKLINE;
            seekBar.setProgressDrawable(themedProgressDrawable(barStyle, seekBar));

            seekBar.setThumb(barStyle.getDrawable());

            invalidate();
            initialized = true;
        }

        // For example, a position of 1,800,000 ms in a 7,200,000 ms book gives 200 × 0.25 + 0.5,
        // truncated to 50.
        int progress = (int) ((float) seekBar.getMax() * book.position / book.getTotalDuration() + 0.5f);
        int secondaryProgress = (int) ((float) seekBar.getMax() * book.furthestPosition / book.getTotalDuration() + 0.5f);
        if (secondaryProgress < 0) secondaryProgress = 0;
        // Only ever ORed with true here, so it stays true once the primary progress has moved
        // until some other code clears it.
        changed |= progress != seekBar.getProgress();
        // The bar is updated and redrawn only when the primary or secondary value actually
        // differs.
        if (progress != seekBar.getProgress() || seekBar.getSecondaryProgress() != secondaryProgress) {
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress(secondaryProgress);
            seekBar.invalidate();
        }
    }
}
