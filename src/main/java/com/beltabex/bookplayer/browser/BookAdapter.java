/*
 * Adapts a loaded Directory's entries to list rows, choosing one of five layouts by entry type and
 * filling in the name TextView. View types come from FileType, so a recycled row is handed back
 * only for an entry of the same type.
 */
package com.beltabex.bookplayer.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltabex.bookplayer.R;

public class BookAdapter extends BaseAdapter
{
    private Context context;
    private Directory directory;
    /**
     * Layout resource ids for each row kind; IMAGE and OTHER entries both use defaultLayout.
     */
    int upLayout, currentLayout, dirLayout, audioLayout, defaultLayout;

    @Override
    public int getCount()
    {
        // Directory.load must have run first, because entries is null until then.
        return directory.getEntries().length;
    }

    public BookAdapter(Context _context, Directory _directory, int _upLayout, int _currentLayout, int _dirLayout, int _audioLayout, int _defaultLayout)
    {
        context = _context;
        directory = _directory;
        upLayout = _upLayout;
        currentLayout = _currentLayout;
        dirLayout = _dirLayout;
        audioLayout = _audioLayout;
        defaultLayout = _defaultLayout;
    }

    @Override
    public Object getItem(int position)
    {
        return directory.getEntries()[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewGroup result;
        Directory.DirectoryEntry entry = directory.getEntries()[position];
        // A row is inflated only when no recycled view is offered; otherwise the recycled view is
        // reused and only its name text is updated.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (entry.getType())
            {
                case UP:
                    result = (ViewGroup)inflater.inflate(upLayout, parent, false);
                    break;

                case CURRENT:
                    result = (ViewGroup)inflater.inflate(currentLayout, parent, false);
                    break;

                case DIR:
                    result = (ViewGroup)inflater.inflate(dirLayout, parent, false);
                    break;

                case AUDIO:
                    result = (ViewGroup)inflater.inflate(audioLayout, parent, false);
                    break;

                default:
                    result = (ViewGroup)inflater.inflate(defaultLayout, parent, false);
                    break;
            }
        }
        else
        {
            result = (ViewGroup)view;
        }

        ((TextView)result.findViewById(R.id.name)).setText(entry.getName());
        return result;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns 0 to 5 from FileType, which must stay below getViewTypeCount; for example, an
        // AUDIO entry gives 3.
        return directory.getEntries()[position].getType().getViewType();
    }

    @Override
    public int getViewTypeCount()
    {
        // Six, one per FileType constant.
        return FileType.values().length;
    }
}
