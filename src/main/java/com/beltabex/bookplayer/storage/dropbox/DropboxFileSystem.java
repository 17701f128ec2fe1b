/*
 * Presents a Dropbox account as a browsable FileSystem through the v2 files API. getEntry builds a
 * DropboxEntry from the server's metadata for a path, returns null for a missing path and wraps
 * other API errors in DirectoryLoadException; "/" and the empty path give a root folder entry with
 * no request. Entries call back into getEntry for their parent and for every child, so each step
 * up and each listed child costs its own metadata request.
 */
package com.beltabex.bookplayer.storage.dropbox;

import android.util.Log;

import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.DbxException;
import com.dropbox.core.BadResponseCodeException;
import com.beltabex.bookplayer.browser.AbstractFileSystem;
import com.beltabex.bookplayer.browser.DirectoryLoadException;
import com.beltabex.bookplayer.browser.FileSystem;

import java.io.File;
import java.util.List;

public class DropboxFileSystem extends AbstractFileSystem
{
    private final com.dropbox.core.v2.files.DbxUserFilesRequests client;

    public DropboxFileSystem(String name, com.dropbox.core.v2.files.DbxUserFilesRequests client)
    {
        super(name);
        this.client = client;
    }

    @Override
    public FileSystem.FileSystemEntry getEntry(String path) throws DirectoryLoadException
    {
        DropboxEntry ret = null;

        try
        {
            // The root has no metadata to fetch, so it is built locally with an empty name and
            // path.
            if (path.equals("/") || path.equals(""))
            {
                ret = new DropboxEntry();
            }
            else
            {
                ret = new DropboxEntry(client.getMetadata(path));
            }
        }
        catch (GetMetadataErrorException e)
        {
            // API v2 answers a missing path with path/not_found: no entry, as for a 404 below
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
            {
                ret = null;
            }
            else
            {
                throw new DirectoryLoadException(e.getMessage(), e);
            }
        }
        catch (DbxException e)
        {
            // A missing path yields no entry instead of an error
            if (e instanceof BadResponseCodeException &&
                e.getMessage().contains(" 404"))
            {
                ret = null;
            }
            else
            {
                throw new DirectoryLoadException(e.getMessage(), e);
            }
        }

        return ret;
    }

    public class DropboxEntry extends FileEntry
    {
        boolean folder;
        String name;
        String path;

        public DropboxEntry(Metadata metadata)
        {
            // Anything that is not FolderMetadata, such as a file, counts as a non-folder.
            folder = metadata instanceof FolderMetadata;
            name = metadata.getName();
            path = metadata.getPathDisplay();
        }

        public DropboxEntry()
        {
            folder = true;
            name = "";
            path = "";
        }

        @Override public boolean isDirectory()
        {
            return folder;
        }

        @Override public String getName()
        {
            return name;
        }

        @Override public String getPath()
        {
            return path;
        }

        @Override public FileSystem.FileSystemEntry getParent() throws DirectoryLoadException
        {
            FileSystem.FileSystemEntry ret = null;
            if (!name.equals("/"))
            {
                // The parent is derived from the path string: "/Books/Title" gives "/Books",
                // "/Books" gives "/", which getEntry maps to the root, and the root's empty path
                // gives null, so the root has no parent.
                String potentialParentPath = new File(path).getParent();
                if (potentialParentPath != null)
                {
                    ret = DropboxFileSystem.this.getEntry(potentialParentPath);
                }
            }

            return ret;
        }

        @Override public FileSystem.FileSystemEntry[] listChildren() throws DirectoryLoadException
        {
            FileSystem.FileSystemEntry[] ret = null;

            ListFolderResult listing = null;
            try
            {
                // Children are listed by the lower-cased path, and each is then fetched again by
                // its lower-case path.
                listing = client.listFolder(getPath().toLowerCase());
            }
            catch (DbxException e)
            {
                throw new DirectoryLoadException(e.getMessage(), e);
            }

            List<Metadata> list = listing.getEntries();
            if (list != null)
            {
                ret = new FileSystem.FileSystemEntry[list.size()];
                int count = 0;
                for (Metadata result : list)
                {
                    try
                    {
                        // A child that fails or no longer exists leaves a null slot, so the array
                        // keeps one position per listed entry and callers must skip nulls.
                        ret[count] = DropboxFileSystem.this.getEntry(result.getPathLower());
                    }
                    catch (DirectoryLoadException e)
                    {
                        ret[count] = null;
                        Log.e("dropbox file entry", "can't construct child entry: " + e.getMessage(), e);
                    }
                    count += 1;
                }
            }

            return ret;
        }
    }
}
