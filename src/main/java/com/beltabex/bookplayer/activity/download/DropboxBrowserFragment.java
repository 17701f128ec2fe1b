/*
 * Browses a Dropbox account and starts folder imports. onCreate restores the last directory and
 * begins authorization; onResume then calls completeAuth, and only with a token does it show the
 * list and load the directory. Loading runs through onPathSelected, which shows a progress dialog
 * and starts a DirectoryLoadTask; the task calls back onDirectoryLoaded to fill the list and
 * choose which import buttons appear. importCurrentFolder saves the parent folder to preferences
 * as the next start point and starts a DropboxDownloadTask on the current directory.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.browser.BookAdapter;
import com.beltabex.bookplayer.browser.Directory;
import com.beltabex.bookplayer.browser.DirectoryListener;
import com.beltabex.bookplayer.browser.DirectoryLoadTask;
import com.beltabex.bookplayer.browser.FileClickListener;
import com.beltabex.bookplayer.browser.PathSelectionListener;
import com.beltabex.bookplayer.storage.dropbox.DropboxFileSystem;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadProvider;
import com.beltabex.bookplayer.download.ImportState;
import com.beltabex.bookplayer.download.dropbox.DropboxAuth;
import com.beltabex.bookplayer.download.dropbox.DropboxDownloadTask;
import com.beltabex.bookplayer.drawing.SeekBarDrawables.BarStyle;
import com.beltabex.bookplayer.prefs.DecryptException;

/**
 * Fragment featuring actual Dropbox browser capabilities: it allows the selection of folders to be
 * synched with the content of the phone -and the presentation of Dropbox Authorization the fist time
 *
 */
public class DropboxBrowserFragment extends Fragment implements DirectoryListener, PathSelectionListener{

	// View related fields
	private DownloadActivity activity;
	/**
	 * Path shown in the browser; it is restored from saved state, otherwise from preferences, and
	 * reset to "/" on reconnect.
	 */
	private String currentDirectory;
	private ViewGroup  browserContainer;
	// Dropbox integration objects
	private DropboxAuth dropboxManager;
	/**
	 * Created only once an access token exists; directory loads go through it, so onPathSelected
	 * relies on it already being built.
	 */
	private DropboxFileSystem browserSource;
	private String accessToken;
	/**
	 * The progress dialog is shown for each directory load and dismissed when the load returns.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity = (DownloadActivity)activity;
		// Let the activity keep a reference to this fragment
		this.activity.setDropboxFragment(this);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		if( savedInstanceState != null){
			currentDirectory = savedInstanceState.getString("currentDropboxDirectory");
		}else{
			// Left null so that onActivityCreated falls back to the directory stored in
			// preferences.
			currentDirectory = null;
		}
		// Initializing Dropbox manager object
		dropboxManager = new DropboxAuth(activity);
		try {
			// DecryptException is only logged, so the fragment still builds its view without
			// authorization.
			dropboxManager.startAuth();
		} catch (DecryptException e) {
			Log.e("BookPlayer", "Obfuscated prefs error",e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_dropbox_browser_layout, container, false);
		ImageView hbar = (ImageView)rootView.findViewById(R.id.cloud_header_underline);
		// The underline bitmap is sized to the screen width held by the activity's drawing helper.
		hbar.setImageBitmap(activity.appState.styler.createColorBitmap(BarStyle.BOOKLINE, activity.appState.screenWidth));
		// Initializing the layout for the directory browser
		browserContainer =  (ViewGroup)inflater.inflate(R.layout.file_browser_activity, (ViewGroup)rootView.findViewById(R.id.browser_parent), true);
		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Runs before onResume, so the first load in updateBrowserVisibility already has a
		// directory.
		if( currentDirectory == null)
			currentDirectory = activity.preferences.dropboxBrowserDirectory;
	}

	@Override
	public void onResume(){
		super.onResume();
		updateBrowserVisibility();
	}

	/**
	 * Update the visibility of the file browser, depending on if the connection with Dropbox
	 * has already been setup
	 */
	private void updateBrowserVisibility(){
		ViewGroup root = (ViewGroup)getView();
		// Called on every resume, so returning from the Dropbox authorization screen picks up the
		// new token and shows the browser.
		accessToken = dropboxManager.completeAuth();
		if( accessToken != null){
			browserSource = new DropboxFileSystem(getResources().getString(R.string.dropbox_browser_top),
					dropboxManager.getClient());
			root.findViewById(R.id.currentFolderHeader).setVisibility(View.VISIBLE);
			root.findViewById(R.id.files).setVisibility(View.VISIBLE);
			onPathSelected(currentDirectory);
		}else{
			// Without a token, the header and file list are hidden and no load starts.
			root.findViewById(R.id.currentFolderHeader).setVisibility(View.GONE);
			root.findViewById(R.id.files).setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPathSelected(String path) {
		this.currentDirectory = path;
		// The dialog is indeterminate and cancelable, so the user may dismiss it before the load
		// finishes.
		progressDialog = ProgressDialog.show(activity, null, 
				activity.getResources().getString(R.string.please_wait), 
				true, true);
		new DirectoryLoadTask(browserSource, this).execute(path);
	}

	/**
	 * Parent path of the last loaded directory; importCurrentFolder saves it as the next starting
	 * folder.
	 */
	private String lastFolder;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDirectoryLoaded(Directory directory) {
		// The check covers a dialog that the user has already cancelled.
		if( progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// A null directory means the load failed, and only a toast is shown.
		if( directory != null){
			lastFolder = directory.getParentPath();
			currentDirectory = directory.getCurrentPath();
			// Setting the new top title
			((TextView)browserContainer.findViewById(R.id.currentFolder)).setText(directory.getCurrentName());
			TextView breadCrumbs = (TextView)browserContainer.findViewById(R.id.breadCrumbs);
			String currentPath = directory.getCurrentPath();
			// At the root ("/" or an empty path) the breadcrumb line is hidden.
			if( currentPath.equals("/") || currentPath.isEmpty()){
				breadCrumbs.setVisibility(View.GONE);
			}else{
				breadCrumbs.setVisibility(View.VISIBLE);
				breadCrumbs.setText(currentPath);
			}
			// Setting proper line just below directory name
			ImageView hbar = (ImageView)browserContainer.findViewById(R.id.directory_name_underline);
			hbar.setImageBitmap(activity.appState.styler.createColorBitmap(BarStyle.FINETUNE06, activity.appState.screenWidth));
			// Setting up the listeners for the various buttons depending on the current directory capabilities
			ImportState foundState = BookDatabase.getInstance(activity).findImportState(directory.getCurrentPath(), DownloadProvider.DROPBOX);
			Button multiFolderButton = (Button)browserContainer.findViewById(R.id.multiFolderButton);
			// A folder that already has an import state hides both import buttons. The
			// multi-folder button needs a smart-sortable folder; the single-folder button needs an
			// audio-only folder.
			multiFolderButton.setVisibility(directory.isSmartSortable() && foundState == null ? View.VISIBLE : View.GONE);
			multiFolderButton.setText(R.string.import_button_mf);
			Button singleFolderButton = (Button)browserContainer.findViewById(R.id.singleFolderButton);
			singleFolderButton.setVisibility(directory.isAudioOnly() && foundState == null ? View.VISIBLE : View.GONE);
			singleFolderButton.setText(R.string.import_button_sf);
			TextView libraryText = (TextView)browserContainer.findViewById(R.id.libraryText);
			// The status text shows only for importable folders that already have a state: LIBRARY
			// reads as completed, and any other state reads as in queue.
			libraryText.setVisibility((directory.isAudioOnly() || directory.isSmartSortable()) && foundState != null ? View.VISIBLE : View.GONE);
			if(directory.isAudioOnly() || directory.isSmartSortable()){
				if( foundState != null){
					libraryText.setText((foundState == ImportState.LIBRARY) ? R.string.forlder_completed : R.string.forlder_in_queue);
				}
			}
			ListView browserList = (ListView)browserContainer.findViewById(R.id.files);
			BookAdapter adapter = new BookAdapter(activity,directory,
					R.layout.file_browser_item_up2_layout,
					R.layout.file_browser_item_current_layout,
					R.layout.file_browser_item_folder_layout,
					R.layout.file_browser_item_audio_layout,
					R.layout.file_browser_item_image_layout);
			browserList.setAdapter(adapter);
			// Taps on list items go to FileClickListener, which receives this fragment as its
			// PathSelectionListener, so folder taps come back through onPathSelected.
			browserList.setOnItemClickListener(new FileClickListener(this,directory));
		}else{
			Toast.makeText(activity, R.string.dropbox_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Uses the key that onCreate reads back.
		savedInstanceState.putString("currentDropboxDirectory", currentDirectory);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void connect2Dropbox() {
		// Logging out and restarting authorization makes the next onResume check completeAuth
		// again, and the browser reopens at the root.
		dropboxManager.logout();
		currentDirectory = "/";
		try{
			dropboxManager.startAuth();
		}catch(DecryptException e){
			Log.e("BookPlayer", "Obfuscated prefs error",e);
		}
	}
	
	/**
	 * Launches a Task to import the current Dropbox directory
	 */
	public void importCurrentFolder() {
		// Storing the parent folder means the browser reopens one level above the imported folder;
		// with no folder loaded yet it falls back to "/".
		activity.preferences.dropboxBrowserDirectory = lastFolder == null ? "/" : lastFolder;
		activity.preferences.save();
		DropboxDownloadTask dropboxDownloader = new DropboxDownloadTask(dropboxManager.getClient(),
				dropboxManager.completeAuth(), activity, BookDatabase.getInstance(activity));
		dropboxDownloader.execute(currentDirectory);
	}
}
