package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.e.b.a_2;
import com.dropbox.core.e.b.af;
import com.dropbox.core.e.b.h;
import com.dropbox.core.e.b.j;
import com.beltabex.bookplayer.download.DownloadEntry;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Flattened listing of a remote folder tree: folders go to headers, files go to files, and size
 * accumulates the total bytes of all files.
 */
public class DropboxBookDownloadQueue extends DownloadEntry {

	private final a_2 client;

	public DropboxBookDownloadQueue(String path, a_2 dbxUserFilesRequests, String remotePath) {
		this.client = dbxUserFilesRequests;

		// The local name starts as the folder being listed, while path keeps the remote root given
		// by the caller.
		this.name = path;
		headers = new ArrayList<DownloadEntry.KeyValue>();
		files = new ArrayList<DownloadEntry.FileItem>();
		this.path = remotePath;
	}

	private void addFolderEntry(String name) {
		KeyValue kv = new KeyValue();

		kv.key = name;
		// Folder entries carry an empty value; only the key holds the folder path.
		kv.value = "";

		headers.add(kv);
	}

	private void addFileEntry(String name, long size, String revision) {
		FileItem item = new FileItem();
		item.name = name;
		item.size = size;
		item.revision = revision;

		files.add(item);

		// Running total; each file adds its size once, so listing the same queue twice would
		// double it.
		this.size += size;

	}

	@Override
	public DownloadProvider getSource() {
		return DownloadProvider.DROPBOX;
	}

	public void startDownload() throws DownloadException {

		try {
			String name = this.name;
			// Any Dropbox error is rewrapped with only its message, so the original cause is lost
			// here.
			listFolder(name);

		} catch (com.dropbox.core.g e) {
			throw new DownloadException(e.getMessage());
		}

	}

	// Walks the folder recursively, adding folders and files in natural name order.
	private void listFolder(String name) throws com.dropbox.core.g {
		// The folder is recorded before its children, so headers list parents ahead of their
		// subfolders.
		addFolderEntry(name);

		List<af> l = client.b(name).a();
		// Entries are sorted in place before recursing, so files within a folder keep natural name
		// order, for example "2" before "10".
		Collections.sort(l, new DropboxEntryComparator(this));

		for (af entry : l) {
			if (entry instanceof j) {
				listFolder(entry.d());
			} else {
				addFileEntry(entry.d(), ((h) entry).b(), ((h) entry).a());
			}

		}

	}

	@Override
	public String toString() {
		return "DropboxBookDownloadQueue{" + "dbxUserFilesRequests="
				+ client + "} " + super.toString();
	}

}
