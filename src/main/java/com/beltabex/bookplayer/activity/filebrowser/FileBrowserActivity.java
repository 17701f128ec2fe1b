/*
 * Lets the user walk the local file system and turn the current folder into a book. Loading is
 * asynchronous: onPathSelected starts a DirectoryLoadTask rooted at rootFolder, and the result
 * comes back through onDirectoryLoaded, which updates currentPath, the header views, the add
 * buttons and the file list. currentPath is the state shared by loading, adding and restoring; it
 * survives recreation through onSaveInstanceState and otherwise starts from the saved preference.
 * Adding saves a preliminary book and opens BookDetailsActivity, whose result decides whether the
 * book stays.
 */
package com.beltabex.bookplayer.activity.filebrowser;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.drawing.SeekBarDrawables;
import com.beltabex.bookplayer.browser.BookAdapter;
import com.beltabex.bookplayer.browser.Directory;
import com.beltabex.bookplayer.browser.DirectoryListener;
import com.beltabex.bookplayer.browser.DirectoryLoadTask;
import com.beltabex.bookplayer.browser.FileClickListener;
import com.beltabex.bookplayer.browser.PathSelectionListener;
import com.beltabex.bookplayer.storage.local.LocalFileSystem;

import java.io.File;

/**
 * File browser screen for picking a folder to add as a book.
 */
public class FileBrowserActivity extends BaseActivity implements DirectoryListener, PathSelectionListener {
	
	public ReaderDrawables settings;
	/**
	 * Folder currently shown; adding a book and every lookup use this path, not the preferences
	 * copy.
	 */
	String currentPath;
	LocalFileSystem rootFolder;

	@Override
	protected String getHelpAnchor() {
		return "file_browser";
	}
	
	@Override
	protected void onCreate(Bundle instance) {
    	super.onCreate(instance);
    	
    	settings = new ReaderDrawables(this, true);
    	
    	// A null bundle means a first launch, so the last folder from preferences is used instead
    	// of saved state.
    	boolean isFreshStart = (instance == null);
    	if (!isFreshStart) {
    		currentPath = instance.getString("currentPath");
    	} else {
    		currentPath = preferences.fileBrowserDirectory;
    	}
    	
    	setContentView(R.layout.file_browser_activity);
    	
    	rootFolder = new LocalFileSystem(getResources().getString(R.string.file_browser_top));
    	// Starts the first load; the list fills in later when onDirectoryLoaded runs.
    	onPathSelected(currentPath);
    	
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public void onDirectoryLoaded(Directory directory) {        
        // A null directory means loading failed; the screen keeps what it showed before and only
        // logs an error.
        if (directory != null) {
        	currentPath = directory.getCurrentPath();
    		((TextView) findViewById(R.id.currentFolder)).setText(directory.getCurrentName());
            ((TextView) findViewById(R.id.breadCrumbs)).setText(directory.getCurrentPath());
            ImageView view = (ImageView) findViewById(R.id.directory_name_underline);
        	view.setImageBitmap(settings.styler.createColorBitmap(SeekBarDrawables.BarStyle.FINETUNE06, settings.screenWidth));
        	BookDatabase library = BookDatabase.getInstance(this);
        	// Runs before the path lookup so the lookup sees the library after this cleanup.
        	library.deleteRemovedBooks();
        	// -1 means no book yet uses this folder; the three visibility choices below all depend
        	// on it.
        	int existingBookId = library.findBookIdByPath(currentPath, null);
        	View addMFButton = findViewById(R.id.multiFolderButton);
        	// Multi-folder add needs a folder that can be smart-sorted and is not already a book.
        	boolean createNewLibraryEnabled = directory.isSmartSortable() && (existingBookId == -1);
        	addMFButton.setVisibility(createNewLibraryEnabled ? View.VISIBLE : View.GONE);
        	View addSFButton = findViewById(R.id.singleFolderButton);
        	createNewLibraryEnabled = directory.isAudioOnly() && (existingBookId == -1);
        	addSFButton.setVisibility(createNewLibraryEnabled ? View.VISIBLE : View.GONE);
        	TextView libraryText = (TextView) findViewById(R.id.libraryText);
        	// Example: an audio-only folder that already has book id 5 hides both add buttons and
        	// shows libraryText instead.
        	boolean previouslyAddedVisible = (directory.isAudioOnly() || directory.isSmartSortable()) && (existingBookId != -1);
        	libraryText.setVisibility(previouslyAddedVisible ? View.VISIBLE : View.GONE);
            ListView fileList = (ListView) findViewById(R.id.files);
            fileList.setAdapter(new BookAdapter(this, directory,
            		R.layout.file_browser_item_up2_layout, 
            		R.layout.file_browser_item_current_layout, 
            		R.layout.file_browser_item_folder_layout, 
            		R.layout.file_browser_item_audio_layout,
            		R.layout.file_browser_item_image_layout
            		));
            // The click listener is rebuilt with this directory so item clicks resolve against the
            // listing now shown.
            fileList.setOnItemClickListener(new FileClickListener(this, directory));
        } else {
        	Log.e("file browser", "loading file system failed");
        }
    }
    
    @Override
    public void onPathSelected(String path) {
    	new DirectoryLoadTask(rootFolder, this).execute(path);
    }
    
    public void addMFBook(View view) {
    	DialogFragment dialog = new AddMultiFolderDialog();
    	dialog.show(getFragmentManager(), "mfDialog");
    }
    
    public void addBook(View view) {
    	
    	// Stores this folder as the browser's start point before anything else, so it is saved
    	// even if the user later drops the book.
    	LocalFileSystem.LocalEntry candidate = rootFolder.new LocalEntry(new File(currentPath));
    	
    	preferences.fileBrowserDirectory = candidate.getPath();
    	preferences.save();    	    	
    	candidate.scan();
    	
    	String title = candidate.getAlbum();
    	String author = candidate.getArtist();
    	// Without an album the folder name becomes the title: /sdcard/Books/Dune gives Dune.
    	if (title == null || title.isEmpty()) {
    		title = currentPath.substring(currentPath.lastIndexOf('/')+1);
    	}
    	// A null artist is stored as an empty string; only the title falls back to the folder
    	// name.
    	if (author == null) {
    		author = "";
    	}
    	    	    	
    	BookDatabase database = BookDatabase.getInstance(this);
    	// Saved in the preliminary state, with the smart or name sort order chosen by
    	// smartNameSorting and passed for both sort arguments. The total duration is narrowed to
    	// int.
    	int newLibraryId = database.saveBook(0, title, author, 
    			currentPath,
    			(int)candidate.getTotalDuration(),
    			preferences.smartNameSorting ? Book.SortOrder.SMART.name() : Book.SortOrder.NAME.name(),
    			preferences.smartNameSorting ? Book.SortOrder.SMART.name() : Book.SortOrder.NAME.name(),    			
    			null, 
    			"Preliminary");
    	Intent newIntent = new Intent(getApplicationContext(), BookDetailsActivity.class);
		newIntent.putExtra("bookId", newLibraryId);
		// Request code 2 is matched in onActivityResult to keep or drop this preliminary book.
		startActivityForResult(newIntent, 2);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	if (requestCode == 2) { 
    		// Accepting the details closes the browser as well and reports RESULT_OK to the screen
    		// that opened it.
    		if (resultCode == RESULT_OK) {
    			setResult(RESULT_OK, new Intent());
    			finish();
    		} else {
    			// A new book left without accepting it is dropped, so its folder can be added again.
    			BookDatabase library = BookDatabase.getInstance(this);
    			library.deleteBook(library.findBookIdByPath(currentPath, Book.STATE_PRELIMINARY));
    		}
   		} else {
   			// Other request codes go to BaseActivity's handling.
   			super.onActivityResult(requestCode, resultCode, data); 
   		}
    } 
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow just finishes, without setting a result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle instance) {
		super.onSaveInstanceState(instance);
		// Key matches the one read back in onCreate.
		instance.putString("currentPath", currentPath);
	}
}
