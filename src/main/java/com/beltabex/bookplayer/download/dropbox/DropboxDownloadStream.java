package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.e.b.a_2;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Gives access to the dropbox download stream
 */
public class DropboxDownloadStream implements DownloadWriter {
	/**
	 * Reads one Dropbox file revision; flush must be called before allocate, write or close,
	 * because it opens the stream.
	 */
	private final String path;
	private final String revision;
	private final a_2 client;
	private InputStream stream;
	private static int BUFFER_SIZE = 4 * 1024;

	public DropboxDownloadStream(String path, String revision, a_2 client) {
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
			// Opens the remote file at the given revision; calling this again replaces the stream
			// without closing the previous one.
			stream = client.a(path, revision).a();

		} catch (com.dropbox.core.g e) {

			throw new DownloadException(e.getMessage());
		}

	}

	@Override
	public boolean allocate(long offset) throws DownloadException {
		try {
			long skip = offset;
			// skip may advance fewer bytes than requested, so it loops until the whole offset is
			// consumed.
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
			// Returns the byte count read, or -1 at end of stream, which the caller uses to stop.
			return stream.read(buffer);

		} catch (IOException e) {

			throw new DownloadException(e.getMessage());
		}

	}

}
