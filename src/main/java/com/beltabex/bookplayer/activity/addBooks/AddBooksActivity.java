package com.beltabex.bookplayer.activity.addBooks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.browser.Directory;
import com.beltabex.bookplayer.browser.DirectoryLoadException;
import com.beltabex.bookplayer.browser.FileType;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.storage.local.LocalFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the device storage for folders of audio files that are not in the library yet and adds
 * each one as an active book. The screen shows the folder being searched and finishes with OK when
 * the search is over.
 */
public class AddBooksActivity extends BaseActivity {

	/**
	 * With excludeShortBooks, folders that play for less than this are left out, in milliseconds.
	 */
	static final int SHORT_BOOK_MS = 20 * 60 * 1000;

	/**
	 * With excludeTooManyFolders, a folder of more subfolders than this is not taken as one
	 * multi-folder book; its subfolders are searched one by one instead.
	 */
	static final int MAX_BOOK_FOLDERS = 50;

	private ScanTask scanTask;

	@Override
	protected String getHelpAnchor() {
		return "add_books";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_books);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		scanTask = new ScanTask();
		scanTask.execute();
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt the thread. scanFolder checks isCancelled before each
		// folder, and onPostExecute is not called once the task is cancelled.
		scanTask.cancel(false);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The primary external storage first, then the root of every other storage volume the app
	 * can list.
	 */
	List<File> findStorageRoots() {
		List<File> roots = new ArrayList<File>();
		roots.add(Environment.getExternalStorageDirectory());
		// An entry is null for a volume that is not available, which the check below skips.
		for (File filesDir : ContextCompat.getExternalFilesDirs(this, null)) {
			if (filesDir != null && filesDir.getAbsolutePath().contains("/Android/")) {
				String path = filesDir.getAbsolutePath();
				// Cuts an app folder such as /storage/sdcard1/Android/data/<package>/files back to
				// the volume root /storage/sdcard1.
				File root = new File(path.substring(0, path.indexOf("/Android/")));
				// The primary volume also shows up in this list, and File compares by path, so it
				// is not scanned twice.
				if (!roots.contains(root)) {
					roots.add(root);
				}
			}
		}
		return roots;
	}

	class ScanTask extends AsyncTask<Void, String, Integer> {
		final LocalFileSystem fileSystem = new LocalFileSystem("/");
		final BookDatabase database = BookDatabase.getInstance(AddBooksActivity.this);
		final ReaderDrawables drawables = new ReaderDrawables(AddBooksActivity.this, true);
		int added;

		@Override
		protected Integer doInBackground(Void... params) {
			database.deleteRemovedBooks();
			for (File root : findStorageRoots()) {
				// list() is null when the root cannot be read, so unreadable volumes are skipped.
				if (root.list() != null) {
					scanFolder(root.getAbsolutePath(), true);
				}
			}
			return added;
		}

		/**
		 * A folder that the file browser would let the user add becomes a book; any other folder
		 * is searched further. Hidden folders and the volume's Android folder, which holds app
		 * data such as downloads in progress, are skipped.
		 */
		private void scanFolder(String path, boolean volumeRoot) {
			if (isCancelled()) {
				return;
			}
			publishProgress(path);
			Directory directory;
			try {
				directory = new Directory(fileSystem, path);
				directory.load();
			} catch (DirectoryLoadException e) {
				return;
			}
			List<Directory.DirectoryEntry> folders = new ArrayList<Directory.DirectoryEntry>();
			for (Directory.DirectoryEntry entry : directory.getEntries()) {
				if (entry.getType() == FileType.DIR && !entry.getName().startsWith(".")
						&& !(volumeRoot && entry.getName().equals("Android"))) {
					folders.add(entry);
				}
			}
			boolean multiFolderBook = directory.isSmartSortable() && preferences.multiFolderBooks
					&& !(preferences.excludeTooManyFolders && folders.size() > MAX_BOOK_FOLDERS);
			// A folder taken as a book is not searched further, so its subfolders never become
			// separate books.
			if (directory.isAudioOnly() || multiFolderBook) {
				addBook(path);
			} else {
				for (Directory.DirectoryEntry folder : folders) {
					scanFolder(folder.getPath(), false);
				}
			}
		}

		/**
		 * Saves the folder as an active book the way FileBrowserActivity.addBook does, with a stock
		 * cover. The result is OK from the first book on, so leaving early still reloads the library.
		 */
		private void addBook(String path) {
			// -1 means no book has this path, so running the search again adds nothing twice.
			if (database.findBookIdByPath(path, null) != -1) {
				return;
			}
			LocalFileSystem.LocalEntry candidate = fileSystem.new LocalEntry(new File(path));
			candidate.scan();
			// The limit is 20 minutes, which is 1,200,000 ms.
			if (preferences.excludeShortBooks && candidate.getTotalDuration() < SHORT_BOOK_MS) {
				return;
			}
			String title = candidate.getAlbum();
			String author = candidate.getArtist();
			if (title == null || title.isEmpty()) {
				// Falls back to the folder's own name: /sdcard/Books/Dune gives Dune.
				title = path.substring(path.lastIndexOf('/') + 1);
			}
			if (author == null) {
				author = "";
			}
			String sortOrder = preferences.smartNameSorting ? Book.SortOrder.SMART.name() : Book.SortOrder.NAME.name();
			// The duration is cast to int, which holds up to about 24.8 days of milliseconds.
			database.saveBook(0, title, author, path, (int) candidate.getTotalDuration(), sortOrder, sortOrder,
					drawables.bitmaps.pickRandomCovers()[0], Book.STATE_ACTIVE);
			added += 1;
			setResult(RESULT_OK);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			((TextView) findViewById(R.id.add_books_folder)).setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer count) {
			Toast.makeText(AddBooksActivity.this,
					getResources().getQuantityString(R.plurals.add_books_added, count, count),
					Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}
}
