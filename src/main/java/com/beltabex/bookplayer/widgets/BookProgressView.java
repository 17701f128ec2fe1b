/*
 * Draws the layer under the whole-book bar: chapter ticks, bookmark markers, a marker at the
 * furthest position and the jumped-from playhead, plus elapsed and remaining time labels. Times in
 * milliseconds map linearly onto the width between the bar paddings. position holds elapsed whole
 * seconds and is set by BookLine before it invalidates.
 */
package com.beltabex.bookplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.beltabex.bookplayer.model.Book;

public class BookProgressView extends TimeMarkerView {
    SeekBarFrame owner;
    int position;
    Paint markPaint;
    Rect firstBounds = new Rect();
    Rect lastBounds = new Rect();
    private Paint textPaint;

    public BookProgressView(Context context) {
        super(context);
        initPaints();
    }

    public BookProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BookProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Both arguments are in seconds; for example pos 3725 gives 3725/3600 = 1 hour, 125/60 = 2
     * minutes and 125%60 = 5 seconds, shown as "1:02:05". The remaining-time text is measured so
     * it can be right-aligned against the right margin. Its bounds also set a baseline shared by
     * both labels, a little below centerY.
     */
    public void drawTimeLabels(Canvas canvas, int length, int pos) {
        int elapsedHH = pos / 3600;
        int elapsedMM = (pos % 3600) / 60;
        int elapsedSS = (pos % 3600) % 60;

        int remaining = length - pos;
        int remainingHH = remaining / 3600;
        int remainingMM = (remaining % 3600) / 60;
        int remainingSS = (remaining % 3600) % 60;

        String elapsed = String.format("%d:%02d:%02d", elapsedHH, elapsedMM, elapsedSS);
        String left = String.format("%d:%02d:%02d", remainingHH, remainingMM, remainingSS);

        textPaint.getTextBounds(left, 0, left.length(), lastBounds);
        float yPos = centerY + 4 * activity.themeManager.density - lastBounds.top;
        float firstTextPos = activity.themeManager.sizes.textMarginLeft;
        float lastTextPos = getWidth() - activity.themeManager.sizes.textMarginRight - lastBounds.width();
        canvas.drawText(elapsed, firstTextPos, yPos, textPaint);
        canvas.drawText(left, lastTextPos, yPos, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Book book = owner.activity.getCurrentBook().currentBook;
        if (book != null) {
            int leftPos = activity.themeManager.sizes.barPaddingLeft + 0;
            int width = getWidth() - activity.themeManager.sizes.barPaddingRight - leftPos;
            float totalLen = book.getTotalDuration();
            if (book.chapters != null) {
                // Starting at index 1 leaves the first chapter without a tick.
                for (int chIndex = 1; chIndex < book.chapters.size(); chIndex++) {
                    float chPos = leftPos + width * book.chapters.get(chIndex).firstTrack.startOffset / totalLen;
                    canvas.drawLine(chPos, centerY, chPos, centerY - activity.themeManager.sizes.chapterTickHeight, activity.themeManager.paints.chapterLinePaint);
                }
            }
            // Markers are rebuilt on every draw, so bookmarks added or removed show up on the next
            // redraw.
            clearMarkers();
            for (int i = 0; i < book.bookmarks.size(); i++) {
                Book.Bookmark bookmark = book.bookmarks.get(i);
                float pos = leftPos + width * (bookmark.position / totalLen);

                addMarker(pos, bookmark.position, bookmark.id);
            }

            drawMarkers(canvas);

            // The total duration is converted from milliseconds to seconds, rounded to nearest, to
            // match position.
            drawTimeLabels(canvas, (int) (totalLen / 1000f + 0.5f), position);

            // The furthest-position marker appears only when it lies more than 60 s ahead of the
            // current position.
            if (book.furthestPosition > book.position + 60 * 1000) {
                selectedMarkerX = leftPos + width * (book.furthestPosition / totalLen);
                selectedMarkerIndex = book.furthestPosition;
                drawSelectedMarker(canvas);
            } else {
                selectedMarkerX = -1f;
            }
            // The jumped-from playhead stays visible for jumpedFromTimeoutSec after a seek. Once
            // that time has passed, the book's seekTime is reset to 0, so this draw changes the
            // model.
            if (book.seekTime > 0 && System.currentTimeMillis() - book.seekTime < preferences.jumpedFromTimeoutSec * 1000) {
                playheadX = leftPos + width * (book.previousPosition / totalLen);
                playheadIndex = book.previousPosition;
                drawPlayhead(canvas, book.seekForward);
            } else {
                book.seekTime = 0;
                playheadX = -1f;
            }
        }
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(14 * activity.themeManager.density);
        textPaint.setStrokeWidth(0);
        markPaint = new Paint();
        markPaint.setColor(Color.BLUE);
        markPaint.setStrokeWidth(1);
    }

}
