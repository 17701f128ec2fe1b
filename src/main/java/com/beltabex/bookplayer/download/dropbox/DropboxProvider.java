/*
 * DownloadStorage backed by a Dropbox account. exists must be called first: it builds the files
 * client from the given token and always returns true. prepareFile then checks that the wanted
 * revision still exists, and openWriter wraps the path and revision in a DropboxDownloadStream
 * that shares that client.
 */
package com.beltabex.bookplayer.download.dropbox;

import android.content.Context;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadStorage;
import com.beltabex.bookplayer.download.DownloadWriter;

/**
 * Gives access to files stored in a Dropbox account.
 *
 */
public class DropboxProvider implements DownloadStorage {
    private final Context context;
    private DbxUserFilesRequests client;
    private String accessToken;

    public DropboxProvider(Context ctx) {
        context = ctx;
    }

    @Override
    public boolean prepareFile(String filePath, long fileSize, String revision) throws DownloadException {
        ListRevisionsResult meta;
        try {
            meta = client.listRevisions(filePath);

            if (meta.getIsDeleted()) {
                return false;
            }

            for (FileMetadata fileRevision : meta.getEntries()) {

                if (fileRevision.getRev().equals(revision)) {
                    return true;
                }
            }

            return false;
        } catch (com.dropbox.core.DbxException e) {

            throw new DownloadException(e.getMessage(), e);
        }

    }

    @Override
    public DownloadWriter openWriter(String filePath, String rev) {

        // The stream is not opened here; the caller's flush opens it.
        return new DropboxDownloadStream(filePath, rev, client);
    }

    @Override
    public boolean exists(String accessToken) {
        this.accessToken = accessToken;
        client = DropboxAuth.buildClient(context, accessToken);
        return true;

    }

}
