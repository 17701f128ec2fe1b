/*
 * Reads one revision of a Dropbox file for the download service, despite the writer naming. Calls
 * must come in order: flush opens the remote stream, allocate skips to a resume offset, write
 * reads the next chunk into the caller's buffer, and close closes the stream. Before flush the
 * stream is null.
 */
package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Gives access to the dropbox download stream
 */
public class DropboxDownloadStream implements DownloadWriter {
	private final String path;
	private final String revision;
	private final DbxUserFilesRequests client;
	private InputStream stream;
	private static int BUFFER_SIZE = 4 * 1024;

	public DropboxDownloadStream(String path, String revision, DbxUserFilesRequests client) {
		this.path = path;
		this.revision = revision;
		this.client = client;
	}

	@Override
	public void close() throws DownloadException {

		try {
			stream.close();
		} catch (IOException e) {
			throw new DownloadException(e.getMessage());
		}

	}

	@Override
	public void flush() throws DownloadException {

		try {
			stream = client.download(path, revision).getInputStream();

		} catch (com.dropbox.core.DbxException e) {

			throw new DownloadException(e.getMessage());
		}

	}

	@Override
	public boolean allocate(long offset) throws DownloadException {
		try {
			long skip = offset;
			// skip may consume fewer bytes than asked, so it repeats; for offset 10000, a first
			// skip of 4096 leaves 5904 to skip.
			while (skip > 0)
				skip -= stream.skip(skip);

		} catch (IOException e) {
			throw new DownloadException(e.getMessage());
		}
		return true;
	}

	@Override
	public int write(byte[] buffer) throws DownloadException {

		try {
			// Returns -1 at end of stream, which ends the copy loop in DownloadService.
			return stream.read(buffer);

		} catch (IOException e) {

			throw new DownloadException(e.getMessage());
		}

	}

}
