/*
 * Predicate that WaitForConditionTask polls repeatedly from a background thread.
 */
package com.beltabex.bookplayer.task;

public interface ConditionCheck {
    public boolean isSatisfied();
}
