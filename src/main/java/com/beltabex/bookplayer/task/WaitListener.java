/*
 * Receives WaitForConditionTask's result: the condition's last check, or false if interrupted.
 */
package com.beltabex.bookplayer.task;

public interface WaitListener {
    public void onWaitFinished(Boolean result);
}
