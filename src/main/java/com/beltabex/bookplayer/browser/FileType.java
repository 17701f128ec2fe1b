/*
 * Row kinds for the directory browser, each with whether a tap navigates and a view type index for
 * BookAdapter.
 */
package com.beltabex.bookplayer.browser;

public enum FileType
{
    /**
     * View types run 0 to 5 in declaration order.
     */
    UP(true, 0),
    CURRENT(false, 1),
    DIR(true, 2),
    AUDIO(false, 3),
    IMAGE(false, 4),
    OTHER(false, 5);

    private boolean navigable;
    private int viewType;

    public boolean isNavigable()
    {
        return navigable;
    }

    public int getViewType()
    {
        return viewType;
    }

    FileType(boolean _navigable, int _viewType)
    {
        navigable = _navigable;
        viewType = _viewType;
    }
}
