/*
 * Receives the path of a navigable row tapped in the directory browser.
 */
package com.beltabex.bookplayer.browser;

public interface PathSelectionListener
{
    public void onPathSelected(String path);
}
