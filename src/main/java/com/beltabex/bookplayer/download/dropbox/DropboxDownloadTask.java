/*
 * Lists a Dropbox folder off the main thread and records it as an import. doInBackground builds a
 * DropboxBookDownloadQueue for the folder in the first parameter, walks it and saves it to the
 * database. onPostExecute then hands the queue to the listener on the main thread.
 */
package com.beltabex.bookplayer.download.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadListener;
import com.beltabex.bookplayer.download.DownloadProvider;

public class DropboxDownloadTask extends AsyncTask<String, Void, DropboxBookDownloadQueue> {

	private final DbxUserFilesRequests client;
	private final DownloadListener listener;
	private final BookDatabase database;
	private final String remotePath;

	public DropboxDownloadTask(DbxUserFilesRequests client, String remotePath, DownloadListener listener, BookDatabase db) {
		this.client = client;
		this.listener = listener;
		this.database = db;
		this.remotePath = remotePath;
	}

	@Override
	protected DropboxBookDownloadQueue doInBackground(String... params) {
		String path = params[0];

		DropboxBookDownloadQueue queue = new DropboxBookDownloadQueue(path, client, remotePath);
		try {
			// A listing failure is only logged; nothing is saved or queued.
			queue.startDownload();
		} catch (DownloadException e) {
			e.printStackTrace();
			return null;
		}

		// Only a fully listed queue reaches the database.
		database.saveImport(DownloadProvider.DROPBOX, queue);

		return queue;
	}

	@Override
	protected void onPostExecute(DropboxBookDownloadQueue entry) {
		// A null result means the listing failed, and the listener is not called.
		if (entry != null)
			notifyListener(entry);
	}

	protected void notifyListener(DropboxBookDownloadQueue entry) {
		super.onPostExecute(entry);
		listener.onEntryReady(entry);
	}

}
