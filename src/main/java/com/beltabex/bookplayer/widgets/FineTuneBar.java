/*
 * Zoomed seek bar covering maxRange seconds on either side of the current position. Each update
 * rounds the position to seconds and clamps the window at the book's start and end. When that
 * window, or the bar's progress, no longer matches the last build, it inflates a replacement
 * SeekBar whose padding, max and progress keep the thumb at the frame's centre. updateFineTune
 * swaps the new bar in and attaches a FineTuneSeekListener.
 */
package com.beltabex.bookplayer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.main.BookPlayerActivity;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;
import com.beltabex.bookplayer.model.Book;

public class FineTuneBar extends SeekBarFrame {
    FineTuneView fineTuneView;
    int canvasWidth;
    int backSteps;
    int forwardSteps;
    int layoutId;
    public boolean changed;
    int lastLeftPos;
    int lastRightPos;
    /**
     * Half the windowSeconds XML attribute (default 3600 gives 1800 s); only the attribute-taking
     * constructors set it.
     */
    public int maxRange;

    public FineTuneBar(Context context) {
        super(context);
        init(context);
    }

    public FineTuneBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FineTuneBar);
        maxRange = attributes.getInt(R.styleable.FineTuneBar_windowSeconds, 3600) / 2;
        attributes.recycle();
        init(context);
    }

    public FineTuneBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FineTuneBar);
        maxRange = attributes.getInt(R.styleable.FineTuneBar_windowSeconds, 3600) / 2;
        attributes.recycle();
        init(context);
    }

    private void init(Context context) {
        fineTuneView = new FineTuneView(context);
        fineTuneView.owner = this;
        activity = (BookPlayerActivity) context;
        addView(fineTuneView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        layoutId = R.layout.fine_tune_bar;
        seekBar = (SeekBar) inflater.inflate(layoutId, null);
        seekBar.setPadding(activity.themeManager.sizes.barPaddingLeft,
                activity.themeManager.sizes.barPaddingTop, activity.themeManager.sizes.barPaddingRight, 0);

        activity = (BookPlayerActivity) context;

        addView(seekBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    // Returns a new bar when the visible range has changed, otherwise null
    private SeekBar buildFineTuneBar(Book book, SeekBar newBar) {
        SeekBar ret;
        int currPos = (book.position + 500) / 1000;
        // Seconds available behind and ahead of the position, each capped at maxRange. For
        // example, with maxRange 1800, position 600 s and length 7200 s, back is 600 and forward
        // is 1800.
        backSteps = currPos < maxRange ? currPos : maxRange;
        int totalLength = (int) (book.getTotalDuration() / 1000 + 0.5f);
        forwardSteps = maxRange + currPos > totalLength ? totalLength - currPos : maxRange;

        // max is the bar's usable track width in pixels; zoomFactor is pixels per unit of a
        // 200-unit scale spanning the whole window.
        int max = seekBar.getWidth() - activity.themeManager.sizes.barPaddingLeft - activity.themeManager.sizes.barPaddingRight;
        float zoomFactor = max / 200f;

        // Converts the steps to that 200-unit scale, where 2 × maxRange seconds equals 200. With
        // the example above, 600 × 100 / 1800 gives 33 and 1800 gives 100.
        int leftPos = (int) (backSteps * 200 / 2.0f / maxRange + 0.5f);
        int rightPos = (int) (forwardSteps * 200 / 2.0f / maxRange + 0.5f);

        // A rebuild also happens when the user has dragged the current bar's progress away from
        // the centre value lastLeftPos.
        if (lastLeftPos != leftPos || lastRightPos != rightPos
                || seekBar.getProgress() != lastLeftPos) {
            changed = true;
            lastLeftPos = leftPos;
            lastRightPos = rightPos;
            // The track starts leftPos units left of the frame's centre and ends rightPos units
            // right of it, so progress leftPos sits in the middle. For example, max 400 gives zoom
            // 2, and leftPos 33 gives paddingLeft = margin + 200 − 66.
            int paddingLeft = (int) (activity.themeManager.sizes.textMarginLeft + max / 2.0f - leftPos * zoomFactor + 0.5f);
            int paddingRight = (int) (max / 2.0f + activity.themeManager.sizes.textMarginRight - zoomFactor * rightPos + 0.5f);

            ret = (SeekBar) activity.getLayoutInflater().inflate(layoutId, null);

            // A 180 s half-window (6 minutes in all) uses the FINETUNE06 style; any other value
            // uses FINETUNE60.
            SeekBarDrawables.BarStyle barStyle = maxRange == 180 ? SeekBarDrawables.BarStyle.FINETUNE06 : SeekBarDrawables.BarStyle.FINETUNE60;
            // themedProgressDrawable returns the drawable made on its first call, sized from the
            // bar that was current then.
            ret.setProgressDrawable(themedProgressDrawable(barStyle, newBar));
            ret.setThumb(barStyle.getDrawable());
            ret.setPadding(paddingLeft, activity.themeManager.sizes.barPaddingTop, paddingRight, 0);
            // The range runs from the clamped start to the clamped end, and the thumb starts at
            // the current position.
            ret.setMax(leftPos + rightPos);
            ret.setProgress(leftPos);
            ret.setSecondaryProgress(leftPos);
        } else {
            ret = null;
        }
        return ret;
    }

    @Override
    public void draw(Canvas canvas) {
        canvasWidth = canvas.getWidth();

        super.draw(canvas);
    }

    public synchronized void invalidateFineTune() {
        fineTuneView.invalidate();
    }

    public synchronized void updateFineTune() {
        Book book = activity.getCurrentBook().currentBook;
        fineTuneView.centerPosition = (book.position + 500) / 1000;
        fineTuneView.invalidate();

        // The current bar is passed in so its progress drawable bounds can size the themed
        // drawable.
        SeekBar newBar = buildFineTuneBar(book, seekBar);
        if (newBar != null) {
            newBar.setOnSeekBarChangeListener(new FineTuneSeekListener(this));
            removeView(seekBar);
            seekBar = newBar;
            addView(seekBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            invalidate();
        }
    }
}
