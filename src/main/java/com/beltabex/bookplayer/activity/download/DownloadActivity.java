/*
 * Hosts two action-bar tabs: the cloud browser (position 0) and the import queue (position 1).
 * Each tab swaps its fragment into the same container. The fragments report themselves back
 * through the setters when they attach, and dialogs reach the shared listeners through the public
 * queueController and dropboxConnectListener fields. When a download entry is ready, onEntryReady
 * chooses a cache path, records it, starts the download service and switches to the queue tab. The
 * selected tab survives recreation through the "selected_navigation_item" key, which is written on
 * save and read in onCreate.
 */
package com.beltabex.bookplayer.activity.download;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.download.DownloadEntry;
import com.beltabex.bookplayer.download.DownloadListener;
import com.beltabex.bookplayer.download.DownloadUtils;
import com.beltabex.bookplayer.download.service.DownloadService;
import com.beltabex.bookplayer.drawing.ReaderDrawables;

/**
 * Activity responsible for managing the import of books from dropbox
 */
public class DownloadActivity extends BaseActivity implements ActionBar.TabListener, DownloadListener{
	DropboxBrowserFragment dropboxFragment;

	/**
	 * Drawing helpers built in onCreate; the browser fragment reads its styler and screenWidth to
	 * draw header underlines.
	 */
	public ReaderDrawables appState;

	@Override
	protected String getHelpAnchor() {
		return "Dropbox";
	}

	/**
	 * The View argument is never read, which lets the multi-folder confirm listener call this with
	 * null.
	 */
	public void addBook(View view){
		dropboxFragment.importCurrentFolder();
	}

	/**
	 * Multi-folder imports first show a warning; its OK button comes back through addBook.
	 */
	public void addMFBook(View view){
		MultiFolderWarningDialog dialog = new MultiFolderWarningDialog();
		dialog.show(getFragmentManager(),"mfDialog");
	}

	public void connect2Dropbox(View view){
		dropboxFragment.connect2Dropbox();
	}

	/**
	 * Called when a download entry is ready: picks a cache path for it and queues the import
	 * @see com.beltabex.bookplayer.download.DownloadListener
	 */
	@Override
	public void onEntryReady(DownloadEntry entry) {
		// A null path means no cache location can hold the download, and the else branch handles
		// that case.
		String currentLocation = DownloadUtils.pickCachePath(this, entry.getProvider(), entry.getName(), entry.getBytesDownloaded(), entry.getSize());
		if( currentLocation != null){
			BookDatabase.getInstance(this).updateImportTarget(entry.getBytesDownloaded(), currentLocation);
			// Responsible for actually downloading the book
			DownloadService.startWithAttempt(this, 0);
			// We selected a location for the book; now we redirect to the queue tab
			ActionBar aBar = getSupportActionBar();
			// Position 1 is the queue tab; selecting it runs onTabSelected, which builds a fresh
			// QueueFragment.
			aBar.setSelectedNavigationItem(1);
		}else{
			// With no storage available, the pending import record is removed so it does not stay
			// in the queue.
			BookDatabase.getInstance(this).deleteImport((int)entry.getBytesDownloaded());
			Toast.makeText(this, R.string.insufficient_storage_for_import, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downoad_activity);
		appState = new ReaderDrawables(this, true);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		// Start the download service
		DownloadService.startWithAttempt(this, 0);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int tabIndex = 0;
		// A saved tab index from recreation wins over the launching intent's extra, which defaults
		// to 0 (the cloud tab).
		if( savedInstanceState != null && savedInstanceState.containsKey("selected_navigation_item"))
			tabIndex = savedInstanceState.getInt("selected_navigation_item");
		else 
			tabIndex = getIntent().getIntExtra("selected_navigation_item",0);
		setupTabs(bar, tabIndex);
	}
	
	/**
	 * Helper method to setup the tabs
	 */
	private void setupTabs(ActionBar aBar, int tabIndex){
		ActionBar.Tab cloudTab = aBar.newTab();
		cloudTab.setText(R.string.cloud_tab);
		cloudTab.setTabListener(this); 
		// A tab is selected only when tabIndex matches its position, so 0 selects the cloud tab
		// and 1 selects the queue tab.
		aBar.addTab(cloudTab,tabIndex == 0 ? true : false);
		
		ActionBar.Tab queueTab = aBar.newTab();
		queueTab.setText(R.string.import_queue_tab);
		queueTab.setTabListener(this); 
		aBar.addTab(queueTab,tabIndex == 1 ? true : false);
	}

	/**
	 * These fields are set up at construction and shared by the dialogs; QueueItemClickListener
	 * hands the tapped item to queueController through setEntry before any action dialog opens.
	 */
	public final DownloadDialogListener queueController = new DownloadDialogListener(this);
	public final DialogInterface.OnClickListener dropboxConnectListener = new DropboxConnectListener(this);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation closes the activity with RESULT_OK instead of navigating to a parent.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Serialize the current tab position.
		ActionBar actionBar = getSupportActionBar();
		// Written under the same key that onCreate checks, so the current tab is restored after
		// rotation.
		savedInstanceState.putInt("selected_navigation_item",
				actionBar.getSelectedNavigationIndex());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering the broadcast receiver which warns the user when the import waits for Wi-Fi
		LocalBroadcastManager.getInstance(this).registerReceiver(wifiReceiver,
				new IntentFilter("com.beltabex.booplayer.download.WAIT_FOR_WIFI_BROADCAST"));
	}

	// Simple broadcast listener to issue the warning if the user is waiting for
	// a Wi-Fi connection
	BroadcastReceiver wifiReceiver = new WifiWaitReceiver(this);

	@Override
	protected void onStop() {
		super.onStop();

		// Unregistering the Wi-Fi wait broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fm) {}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fm) {
		// The browser fragment is created once and reused, so its loaded directory state persists
		// across tab switches.
		if( tab.getPosition() == 0){
			if( dropboxFragment == null)
				dropboxFragment = new DropboxBrowserFragment();
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.fragmentParent, dropboxFragment,
					"dropbox")
					.commit();
		}else if( tab.getPosition() == 1){
			// The queue fragment is rebuilt on every selection, and its onResume reloads the items
			// from the database.
			queueFragment = new QueueFragment();
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.fragmentParent, queueFragment,
					"queue")
					.commit();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fm) {}

	/**
	 * Set by QueueFragment.onAttach through setQueueFragment, as well as here on tab selection.
	 */
	private QueueFragment queueFragment;

	//
	// Setters
	//

	public void setQueueFragment(QueueFragment fragment) {
		this.queueFragment = fragment;
	}

	public void setDropboxFragment(DropboxBrowserFragment fragment) {
		this.dropboxFragment = fragment;
	}
	
}
