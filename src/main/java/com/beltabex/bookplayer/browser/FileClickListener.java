/*
 * Turns a tap on a browser row into a path selection, but only for rows whose FileType is
 * navigable, that is UP and DIR.
 */
package com.beltabex.bookplayer.browser;

import android.view.View;
import android.widget.AdapterView;

public class FileClickListener implements AdapterView.OnItemClickListener
{
    private PathSelectionListener listener;
    private Directory directory;

    public FileClickListener()
    {

    }

    public FileClickListener(PathSelectionListener _listener, Directory _directory)
    {
        listener = _listener;
        directory = _directory;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        // The tapped position indexes entries directly because BookAdapter lists them in the same
        // order.
        Directory.DirectoryEntry entry = directory.getEntries()[position];
        if (entry.getType().isNavigable())
        {
            listener.onPathSelected(entry.getPath());
        }
    }
}
