/*
 * Turns a release of the fine-tune seek bar into a relative seek. The activity's libraryLoading
 * flag is set while the thumb is held and cleared on release.
 */
package com.beltabex.bookplayer.widgets;

import android.widget.SeekBar;

public class FineTuneSeekListener implements SeekBar.OnSeekBarChangeListener {

    FineTuneBar fineTuneBar;

    public FineTuneSeekListener(FineTuneBar fineTuneBar) {
        this.fineTuneBar = fineTuneBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.fineTuneBar.activity.libraryLoading = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.fineTuneBar.activity.libraryLoading = false;
        // The offset from lastLeftPos is scaled so that 100 steps equal maxRange seconds. With
        // progress 150, lastLeftPos 100 and maxRange 30, the result is 15000 ms forward. Left of
        // lastLeftPos gives a negative value.
        int fineSeekMillis = (int) ((((float) (seekBar.getProgress() - this.fineTuneBar.lastLeftPos)) * 2.0f) / 200.0f * (this.fineTuneBar.maxRange * 1000.0f));
        this.fineTuneBar.activity.seekBy(fineSeekMillis, true);
    }
}
