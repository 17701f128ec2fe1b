/*
 * Receives DelayTask's result on the UI thread: true unless interrupted.
 */
package com.beltabex.bookplayer.task;

public interface DelayListener {
    public void onDelayFinished(Boolean result);
}
