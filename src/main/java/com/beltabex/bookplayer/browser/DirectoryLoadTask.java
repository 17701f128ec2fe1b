/*
 * Loads a Directory off the UI thread: doInBackground takes the path from the first execute
 * argument, then builds and loads the Directory. onPostExecute then passes it to the listener on
 * the UI thread.
 */
package com.beltabex.bookplayer.browser;

import android.os.AsyncTask;
import android.util.Log;

public class DirectoryLoadTask extends AsyncTask
{
    private FileSystem fileSystem;
    private final DirectoryListener listener;

    public DirectoryLoadTask(FileSystem _fileSystem, DirectoryListener _listener)
    {
        super();
        fileSystem = _fileSystem;
        listener = _listener;
    }

    @Override
    protected Directory doInBackground(Object[] params)
    {
        // params[0] must be a String path.
        return load((String)params[0]);
    }

    @Override
    protected void onPostExecute(Object param)
    {
        deliverResult((Directory)param);
    }

    protected Directory load(String... params)
    {
        String path = params[0];
        try
        {
            Directory result = new Directory(fileSystem, path);
            result.load();
            return result;
        }
        catch (DirectoryLoadException e)
        {
            // A load failure is only logged, so the listener receives null.
            Log.e("directory load", e.getMessage());
        }
        return null;
    }

    protected void deliverResult(Directory result)
    {
        super.onPostExecute(result);
        listener.onDirectoryLoaded(result);
    }
}
