/*
 * Draws the layer under the fine-tune bar for the window centerPosition ± owner.maxRange seconds.
 * Chapter starts, bookmarks, the furthest position and the jumped-from playhead are drawn only
 * when they fall inside that window, mapped linearly across the width. Then come the ±minutes
 * labels and four scale ticks. The book is read from the service's player, not the activity, so
 * nothing is drawn while the service is unbound or has no book.
 */
package com.beltabex.bookplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.beltabex.bookplayer.model.Book;

public class FineTuneView extends TimeMarkerView {
    FineTuneBar owner;
    int centerPosition;
    Paint tickPaint;
    Paint accentPaint;
    Rect firstBounds = new Rect();
    Rect lastBounds = new Rect();
    float density;
    private Paint textPaint;

    public FineTuneView(Context context) {
        super(context);
        initPaints();
    }

    public FineTuneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FineTuneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void drawLabels(Canvas canvas) {
        // Shows the half-window in whole minutes: maxRange 1800 gives "-30m" and "+30m", 180 gives
        // "-3m" and "+3m".
        String left = String.format("-%dm", owner.maxRange / 60);
        String right = String.format("+%dm", owner.maxRange / 60);
        textPaint.getTextBounds(right, 0, right.length(), lastBounds);
        float yPos = centerY + 4 * density - lastBounds.top;
        float firstTextPos = activity.themeManager.sizes.textMarginLeft;
        float lastTextPos = getWidth() - activity.themeManager.sizes.textMarginRight - lastBounds.width();
        canvas.drawText(left, firstTextPos, yPos, textPaint);
        canvas.drawText(right, lastTextPos, yPos, textPaint);
    }

    /**
     * Ticks go at 1/6, 2/6, 4/6 and 5/6 of the width inside the right-margin inset applied on both
     * sides, skipping the centre and the ends. Their paint depends on whether maxRange is 180.
     */
    public void drawTicks(Canvas canvas) {
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 2; i++) {
                float pos;
                if (j == 0) {
                    pos = activity.themeManager.sizes.textMarginRight + (getWidth() - activity.themeManager.sizes.textMarginRight * 2) / 6f * (i + 1);
                } else {
                    pos = activity.themeManager.sizes.textMarginRight + (getWidth() - activity.themeManager.sizes.textMarginRight * 2) / 6f * (i + 4);
                }

                canvas.drawLine(pos, centerY, pos, centerY + activity.themeManager.sizes.scaleTickHeight, owner.maxRange == 180 ? activity.themeManager.paints.tuneBarLowPaint : activity.themeManager.paints.tuneBarHighPaint);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Book book = activity.playerService.service != null ? activity.playerService.service.player.book : null;
        if (book != null) {
            int leftPos = activity.themeManager.sizes.barPaddingLeft + 0;
            int width = getWidth() - activity.themeManager.sizes.barPaddingRight - leftPos;
            // The window in milliseconds; for example centre 600 s with maxRange 1800 spans
            // −1,200,000 to 2,400,000, so the start can be negative near the beginning of the
            // book.
            float startTime = (centerPosition - owner.maxRange) * 1000f;
            float endTime = (centerPosition + owner.maxRange) * 1000f;

            if (book.chapters != null) {

                for (int chIndex = 1; chIndex < book.chapters.size(); chIndex++) {
                    Book.Chapter ch = book.chapters.get(chIndex);
                    if (ch.firstTrack.startOffset >= startTime && ch.firstTrack.startOffset <= endTime) {
                        // Places an item at its offset from the window start over the full window
                        // of maxRange × 2000 ms. A chapter at 1,200,000 ms in the example window
                        // lands 2/3 of the way across.
                        float chPos = leftPos + width * (ch.firstTrack.startOffset - startTime) / (owner.maxRange * 2000f);
                        canvas.drawLine(chPos, centerY, chPos, centerY - activity.themeManager.sizes.chapterTickHeight, activity.themeManager.paints.chapterLinePaint);
                    }
                }
            }

            clearMarkers();
            for (int i = 0; i < book.bookmarks.size(); i++) {
                Book.Bookmark bookmark = book.bookmarks.get(i);
                if (bookmark.position >= startTime && bookmark.position <= endTime) {
                    float pos = leftPos + width * (bookmark.position - startTime) / (owner.maxRange * 2000f);

                    addMarker(pos, bookmark.position, bookmark.id);
                }
            }
            drawMarkers(canvas);

            // The furthest-position marker needs both a lead of more than 60 s and a position
            // inside the window.
            if (book.furthestPosition > book.position + 60 * 1000 && book.furthestPosition >= startTime && book.furthestPosition <= endTime) {
                selectedMarkerX = leftPos + width * (book.furthestPosition - startTime) / (owner.maxRange * 2000f);
                selectedMarkerIndex = book.furthestPosition;
                drawSelectedMarker(canvas);
            } else {
                selectedMarkerX = -1f;
            }

            // Unlike the whole-book view, an expired seekTime is not reset here; the playhead is
            // just hidden.
            if (book.seekTime > 0 && System.currentTimeMillis() - book.seekTime < preferences.jumpedFromTimeoutSec * 1000 && book.previousPosition >= startTime && book.previousPosition <= endTime) {
                playheadX = leftPos + width * (book.previousPosition - startTime) / (owner.maxRange * 2000f);
                playheadIndex = book.previousPosition;
                drawPlayhead(canvas, book.seekForward);
            } else {
                playheadX = -1f;
            }
            drawLabels(canvas);
            drawTicks(canvas);
        }
    }

    private void initPaints() {
        // The display density scales the label offset and the 18-unit text size.
        density = getResources().getDisplayMetrics().density;
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18 * density);
        textPaint.setStrokeWidth(0);
        tickPaint = new Paint();
        tickPaint.setColor(Color.BLUE);
        tickPaint.setStrokeWidth(1);
        accentPaint = new Paint();
        accentPaint.setColor(Color.GREEN);
        accentPaint.setStrokeWidth(1);
    }
}
