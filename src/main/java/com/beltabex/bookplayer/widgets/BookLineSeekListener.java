/*
 * Turns a drag on the book-length seek bar into a seek across the whole book. Touch start sets the
 * activity's libraryLoading flag and resets the playing fragment's background. Release redraws the
 * secondary progress, scales the thumb to milliseconds, clears the flag, marks the line changed
 * and seeks.
 */
package com.beltabex.bookplayer.widgets;

import android.widget.SeekBar;

import com.beltabex.bookplayer.model.Book;

public class BookLineSeekListener implements SeekBar.OnSeekBarChangeListener {

    BookLine line;

    public BookLineSeekListener(BookLine bookLine) {
        line = bookLine;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        line.activity.libraryLoading = true;
        line.activity.playingFragment.resetBackground();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Book book = this.line.activity.playerService.service.player.book;
        float bookLineProgress = (float) seekBar.getMax();
        // Secondary progress marks the further of the current and furthest positions as a fraction
        // of the book.
        float secondaryProgress = Math.max(book.position, book.furthestPosition) / (float) book.getTotalDuration();
        // Adding 0.5 before truncating rounds to the nearest step: furthest 120000 of 400000 ms on
        // max 1000 gives 300.5, which becomes 300.
        seekBar.setSecondaryProgress(((int) (secondaryProgress * bookLineProgress + 0.5f)));
        float duration = (float) this.line.activity.playerService.service.player.book.getTotalDuration();
        secondaryProgress = (float) seekBar.getProgress();
        bookLineProgress = (float) seekBar.getMax();
        // Converts the thumb step back to milliseconds: progress 250 of max 1000 over 400000 ms
        // gives 100000.
        int seekPosition = (int) (duration * (secondaryProgress / bookLineProgress));
        this.line.activity.libraryLoading = false;
        this.line.changed = true;
        this.line.activity.seekToMillis(seekPosition);

    }
}
