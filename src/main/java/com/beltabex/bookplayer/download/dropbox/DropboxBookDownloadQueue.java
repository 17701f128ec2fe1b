/*
 * Builds the list of files to import from one Dropbox folder tree. startDownload walks the folder
 * given as name depth-first. Each folder becomes a header entry with an empty value, and each file
 * becomes a FileItem with its lower-case path, size and revision, with its size added to the queue
 * total. Siblings are sorted by DropboxEntryComparator, so a subfolder's contents come before the
 * entries that follow it.
 */
package com.beltabex.bookplayer.download.dropbox;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.beltabex.bookplayer.download.DownloadEntry;
import com.beltabex.bookplayer.download.DownloadException;
import com.beltabex.bookplayer.download.DownloadProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropboxBookDownloadQueue extends DownloadEntry {

	private final DbxUserFilesRequests client;

	/**
	 * name is the Dropbox folder that gets listed; remotePath is only stored in path.
	 */
	public DropboxBookDownloadQueue(String path, DbxUserFilesRequests dbxUserFilesRequests, String remotePath) {
		this.client = dbxUserFilesRequests;

		this.name = path;
		headers = new ArrayList<DownloadEntry.KeyValue>();
		files = new ArrayList<DownloadEntry.FileItem>();
		this.path = remotePath;
	}

	private void addFolderEntry(String name) {
		KeyValue kv = new KeyValue();

		kv.key = name;
		kv.value = "";

		headers.add(kv);
	}

	private void addFileEntry(String name, long size, String revision) {
		FileItem item = new FileItem();
		item.name = name;
		item.size = size;
		item.revision = revision;

		files.add(item);

		this.size += size;

	}

	@Override
	public DownloadProvider getProvider() {
		return DownloadProvider.DROPBOX;
	}

	/**
	 * Dropbox errors become a DownloadException carrying just the message; entries added before
	 * the failure remain in the lists.
	 */
	public void startDownload() throws DownloadException {

		try {
			listFolder(name);

		} catch (com.dropbox.core.DbxException e) {
			throw new DownloadException(e.getMessage());
		}

	}

	// Walks the folder recursively, adding folders and files in natural name order.
	private void listFolder(String name) throws com.dropbox.core.DbxException {
		addFolderEntry(name);

		List<Metadata> entries = client.listFolder(name).getEntries();
		Collections.sort(entries, new DropboxEntryComparator(this));

		for (Metadata entry : entries) {
			if (entry instanceof FolderMetadata) {
				// Recursing on the lower-case path means every recorded path below the top folder
				// is lower case.
				listFolder(entry.getPathLower());
			} else {
				addFileEntry(entry.getPathLower(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getRev());
			}

		}

	}

	@Override
	public String toString() {
		return "DropboxBookDownloadQueue{" + "dbxUserFilesRequests="
				+ client + "} " + super.toString();
	}

}
