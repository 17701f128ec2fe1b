/*
 * Main screen of the player, with three ActionBar tabs that swap a library, a now-playing or a
 * goto fragment into one container, plus a player bar fragment. It holds the Library loaded from
 * BookDatabase and drives playback through a PlayerServiceController, which is bound in onStart
 * and unbound in onStop unless a child activity was started. Child activities return under request
 * codes 1 to 4; the library is then reloaded and the current book is loaded again. Bookmark
 * methods change the in-memory Book and the database together, then refresh whichever fragments
 * are showing.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.activity.addBooks.AddBooksActivity;
import com.beltabex.bookplayer.activity.bookDetails.BookDetailsActivity;
import com.beltabex.bookplayer.activity.download.DownloadActivity;
import com.beltabex.bookplayer.activity.filebrowser.FileBrowserActivity;
import com.beltabex.bookplayer.drawing.ReaderDrawables;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.model.Library;
import com.beltabex.bookplayer.database.BookDatabase;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.service.BookLoadCallback;
import com.beltabex.bookplayer.service.PlayerServiceController;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.task.WaitForConditionTask;

import java.util.Date;

public class BookPlayerActivity extends BaseActivity implements
		android.support.v7.app.ActionBar.TabListener {

	public void openAddBooks() {
		// Playback is paused and unbindOnStop cleared before leaving, so onStop does not unbind the
		// player service while the child activity runs; request code 1 is handled in
		// onActivityResult.
		pausePlayback();
		unbindOnStop = false;
		startActivityForResult(new Intent(getApplicationContext(),
				AddBooksActivity.class), 1);
	}

	/**
	 * Request code 4 is handled by onActivityResult in the same way as the other child activities.
	 */
	public void openFileBrowser() {
		pausePlayback();
		unbindOnStop = false;
		startActivityForResult(new Intent(getApplicationContext(),
				FileBrowserActivity.class), 4);
	}

	/**
	 * The bookmark is placed at the current playback position with an empty title. It is stored in
	 * the database under the id the in-memory bookmark received, so both copies share that id.
	 */
	public void addBookmark(View v) {
		if (currentBook.currentBook != null) {
			int position = currentBook.currentBook.position;
			Book.Bookmark bmk = currentBook.currentBook.addBookmark(position, "");
			BookDatabase.getInstance(this).insertBookmark(currentBook.currentBook.id,
					position, "", bmk.id);

			if (isPlayingShown())
				playingFragment.updateWidgets();
			if (isGotoShown())
				gotoFragment.populateList(currentBook.currentBook);
		}
	}

	@Override
	protected void onBeforeMenuItemSelected(MenuItem item) {
		pausePlayback();
	}

	public void showBookmarkActions(int position) {
		// Once the trial has expired and licensing is enabled, bookmark actions are blocked and
		// only a toast is shown.
		if (licenseManager.expired && LicenseManager.enabled)
			showLicenseExpiredToast();
		else {
			// These two fields are the state that the later dialog actions read: deleteBookmark,
			// resumeAtBookmark and updateBookmarkDescription all use them. A current book must
			// exist at this point.
			bookmarkPosition = position;
			bookmarkIndex = currentBook.currentBook.indexOfBookmark(bookmarkPosition);
			DialogFragment newFragment = new BookmarkDialogFragment();
			newFragment.show(getFragmentManager(), "bookmarkAction");
		}
	}

	// Adds the ActionBar tabs through which the fragments are switched
	private void addNavigationTabs(android.support.v7.app.ActionBar actionBar) {
		// The tabs are added in the order library, playing, goto; onTabSelected, getHelpAnchor and
		// every setSelectedNavigationItem call depend on the indices 0, 1 and 2.
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.title_section1).setTabListener(this));
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.title_section2).setTabListener(this));
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.title_section3).setTabListener(this));
	}

	public void deleteBookmark() {
		// Uses bookmarkIndex, which showBookmarkActions stored.
		removeBookmark(bookmarkIndex);
		if (isPlayingShown())
			playingFragment.updateWidgets();
		if (isGotoShown())
			gotoFragment.populateList(currentBook.currentBook);
	}

	public void removeBookmark(int index) {
		// The position is read before the removal because the database row is deleted by book id
		// and position, not by list index.
		int pos = currentBook.currentBook.bookmarks.get(index).position;
		currentBook.currentBook.bookmarks.remove(index);
		BookDatabase.getInstance(getApplicationContext()).deleteBookmark(
				currentBook.currentBook.id, pos);
	}

	// code used for grouped removal of bookmarks
	boolean[] checkedBookmarks;

	void showDeleteBookmarkDialog() {
		DialogFragment newFragment = new DeleteBookmarksDialogFragment();
		newFragment.show(getFragmentManager(), "deleteBookmark");
	}

	/**
	 * The loop walks from the last index down, so removing entry i does not shift the unvisited
	 * lower entries. For example, with checks [true, false, true], index 2 is removed and then
	 * index 0. checkedBookmarks must have at least as many entries as the list.
	 */
	public void deleteCheckedBookmarks() {
		for (int i = currentBook.currentBook.bookmarks.size() - 1; i >= 0; i--)
			if (checkedBookmarks[i])
				removeBookmark(i);
		if (isGotoShown())
			gotoFragment.populateList(currentBook.currentBook);
	}

	public void resetProgress() {
		// A furthest position of -1 clears the watermark. The database gets the same -1 together
		// with the current position and time. playingFragment must already exist here, because
		// this method calls it without checking.
		currentBook.currentBook.furthestPosition = -1;
		playingFragment.updateWidgets();
		playingFragment.refreshPlayingView();
		BookDatabase.getInstance(this).updatePlaybackPosition(
				currentBook.currentBook.id, currentBook.currentBook.position, -1,
				new Date());
	}

	public void showDeleteWatermarkDialog() {
		DialogFragment newFragment = new ForgetWatermarkDialogFragment();
		newFragment.show(getFragmentManager(), "deleteWatermark");
	}

	public void refreshNowPlaying() {
		playingFragment.refreshPlayingView();
	}

	public void ff(View v) {
		// The setting is in seconds and is converted to milliseconds, e.g. 30 s gives 30000.
		// skipForward does not check the license.
		skipForward(preferences.deltaFFSec * 1000);
	}

	// Help anchor of the selected tab
	@Override
	protected String getHelpAnchor() {
		String tabName = null;
		// Any index other than 0, 1 or 2 leaves tabName null.
		switch (getSupportActionBar().getSelectedNavigationIndex()) {
		case 0:
			tabName = "Library";
			break;
		case 1:
			tabName = "Playing";
			break;
		case 2:
			tabName = "Goto";
			break;
		}
		return tabName;
	}

	public Library getCurrentBook() {
		return currentBook;
	}

	public AppPreferences getSettings() {
		return preferences;
	}

	public void onBookmarkSelected(Book.Bookmark bookmark) {
		// Selecting tab 1 swaps in the playing fragment before the seek; seekToPosition then
		// starts slightly before the bookmark.
		getSupportActionBar().setSelectedNavigationItem(1);
		seekToPosition(bookmark.position);
	}

	public void onChapterSelected(Book.Chapter chapter) {
		getSupportActionBar().setSelectedNavigationItem(1);
		// The chapter's first track start offset is narrowed to int milliseconds.
		seekToMillis((int) chapter.firstTrack.startOffset);
	}

	public void openDownloads() {
		pausePlayback();
		unbindOnStop = false;
		// Request code 3.
		startActivityForResult(new Intent(getApplicationContext(), DownloadActivity.class), 3);
	}

	public boolean isGotoShown() {
		// The goto tab counts as shown once its fragment has resumed; the playing tab uses its
		// visible flag, which is set in onResume and cleared in onPause.
		return gotoFragment != null && gotoFragment.resumed;
	}

	public boolean isPlayingShown() {
		return playingFragment != null && playingFragment.visible;
	}

	public boolean isPlaying() {
		// Requires a connected service, because playerService.service is dereferenced without a
		// check.
		return playerService.service.player.playing;
	}

	public void newBook(View v) {
		DialogFragment dialog = new AddBooksDialog();
		dialog.show(getFragmentManager(), "addBooksDialog");
	}

	public void next(View v) {
		if (currentBook.currentBook != null && currentBook.currentBook.chapters != null)
			seekToMillis(currentBook.currentBook.getNextChapterPosition());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results from the four child activities are handled here; any other
		// request code or result goes to the superclass.
		if ((requestCode == 1 || requestCode == 3 || requestCode == 2 || requestCode == 4)
				&& resultCode == RESULT_OK) {
			// If the service is not connected yet, a WaitForConditionTask polls PlayerReadyCheck
			// every 100 ms for up to 3000 ms and passes the original arguments on to
			// ActivityResultCallback. This method then returns without reloading anything.
			if (playerService.service == null) {
				new WaitForConditionTask(new ActivityResultCallback(this,
						requestCode, resultCode, data), new PlayerReadyCheck(
						this)).execute(3000, 100);
				return;
			} else {
				// The child activity may have changed the stored books, so the Library is reloaded
				// and the library list is told to redraw. libraryFragment must exist for this
				// step.
				currentBook = BookDatabase.getInstance(getApplicationContext())
						.loadLibrary();
				((LibraryAdapter) libraryFragment.listView.getAdapter())
						.notifyDataSetChanged();
				// With no current book, the player's book is cleared; otherwise the current book
				// is loaded asynchronously and BookLoadCallback receives the result.
				if (currentBook.currentBook == null)
					playerService.service.player.book = null;
				if (currentBook.currentBook != null)
					(currentBook.currentBook).loadAsync(new BookLoadCallback(
							currentBook.currentBook, this, false));

				updateTitle();

				// A returned "Library" extra set to true switches the screen back to the library
				// tab.
				if (data != null && data.getBooleanExtra("Library", false))
					getSupportActionBar().setSelectedNavigationItem(0);
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An existing controller is kept, so a controller that already exists is not replaced.
		if (playerService == null)
			playerService = new PlayerServiceController(this);
		themeManager = new ReaderDrawables(this, true);

		currentBook = BookDatabase.getInstance(getApplicationContext())
				.loadLibrary();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.book_player_main);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setLogo(R.drawable.ic_logo);

		updateTitle();

		playerBarFragment = new PlayerBarFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.playerBarParent, playerBarFragment, "playerbar")
				.commit();

		addNavigationTabs(actionBar);

		// A saved tab index is restored. On a first start, the playing tab opens when a current
		// book exists and the library tab opens otherwise.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("selected_navigation_item"))
			// if we have already passed through onCreate once
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("selected_navigation_item"));
		else
			// if this is the first time we are passing through onCreate
			actionBar.setSelectedNavigationItem(currentBook.currentBook == null ? 0 : 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

		case R.id.queue:
			Intent intent = new Intent(this, DownloadActivity.class);
			// The download screen is asked to open its tab at index 1.
			intent.putExtra("selected_navigation_item", 1);
			pausePlayback();
			// Started without a result, but unbindOnStop is still cleared so onStop keeps the service
			// bound.
			unbindOnStop = false;
			startActivity(intent);
			break;

		case R.id.timer:
			DialogFragment newFragment = new TimerDialogFragment();
			newFragment.show(getFragmentManager(), "timer");
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onTabSelected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
		// Each selection creates a new fragment and replaces the container, so the stored fragment
		// fields always point to the latest instance. Leaving for the library tab pauses playback.
		if (tab.getPosition() == 0) {
			libraryFragment = new LibraryFragment();
			pausePlayback();
			getFragmentManager().beginTransaction()
					.replace(R.id.fragmentParent, libraryFragment, "library")
					.commit();
		} else if (tab.getPosition() == 1) {
			playingFragment = new NowPlayingFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.fragmentParent, playingFragment, "playing")
					.commit();
		} else {
			gotoFragment = new GotoFragment();
			getFragmentManager().beginTransaction()
					.replace(R.id.fragmentParent, gotoFragment, "goto")
					.commit();
		}
	}

	@Override
	public void onTabUnselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(android.support.v7.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {
	}

	public void showPlayingTab() {
		updateTitle();

		// If another tab is selected, switching to tab 1 creates a new NowPlayingFragment, which
		// refreshes itself when it resumes; on tab 1 the existing view is refreshed directly.
		if (getSupportActionBar().getSelectedNavigationIndex() != 1)
			getSupportActionBar().setSelectedNavigationItem(1);
		else
			playingFragment.refreshPlayingView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the selected tab.
		savedInstanceState.putInt("selected_navigation_item", getSupportActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// unbindOnStop is set back to true on every start, so it stays false only while a child
		// activity started from here is in front.
		playerService.bind();
		unbindOnStop = true;

		// The pipeline thread gets this activity while it is started; onStop clears the reference.
		PipelineThread.getInstance().setActivity(this);
	}

	@Override
	protected void onStop() {
		if (unbindOnStop)
			playerService.unbind(exiting);
		PipelineThread.getInstance().setActivity(null);
		super.onStop();
	}

	public void pausePlayback() {
		// Does nothing when no service is connected.
		if (playerService.service != null) // if started
			playerService.service.player.pause();
	}

	public void pause(View v) {
		playerService.service.player.pause();
	}

	public void seekToMillis(int millis) {
		// Without a current book nothing happens. Any exception from playAt is logged and the seek
		// is dropped.
		if (currentBook.currentBook != null) {
			try {
				playerService.service.player.playAt(millis);
			} catch (Exception e) {
				Log.e("playerActivity", e.toString());
			}
		}
	}

	public void resumeAtBookmark() {
		seekToPosition(bookmarkPosition);
	}

	public void seekToPosition(int position) {
		if (licenseManager.expired && LicenseManager.enabled)
			showLicenseExpiredToast();
		else
			seekToMillis(position - preferences.bookmarkDeltaSec * 1000);
	}

	public void skipForward(int delta) {
		seekBy(delta, false);
	}

	public void seekBy(int delta, boolean checkLicense) {
		// Passing checkLicense as false skips the expiry check; skipForward does this.
		if (checkLicense && licenseManager.expired && LicenseManager.enabled)
			showLicenseExpiredToast();
		else if (currentBook.currentBook != null) {
			try {
				playerService.service.player.seekBy(delta);
			} catch (Exception e) {
				Log.e("playerActivity", e.toString());
			}
		}
	}

	public void skipBack(int delta) {
		if (licenseManager.expired && LicenseManager.enabled)
			showLicenseExpiredToast();
		else
			seekToMillis(delta - preferences.watermarkDeltaSec * 1000);
	}

	public void previous(View v) {
		if (currentBook.currentBook != null && currentBook.currentBook.chapters != null)
			seekToMillis(currentBook.currentBook.getPreviousChapterPosition());
	}

	public void rewind(View v) {
		// A negated delta makes skipForward move backwards, e.g. 15 s gives -15000 ms.
		skipForward(-preferences.deltaRewindSec * 1000);
	}

	private void showLicenseExpiredToast() {
		// The "$$$" placeholder in the string is replaced with the function name taken from
		// GotoFragment.
		Toast.makeText(
				this,
				getResources().getString(R.string.license_expired_function_toast)
						.replace("$$$", GotoFragment.getFunctionName()),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onLicenseStatus(int daysSinceInstall) {
		// The rate dialog first appears once daysSinceInstall reaches 20, then again every 10 after the
		// value last shown, e.g. shown at 20, next at 30, and only while the player is connected
		// and not playing.
		if (preferences.enableRateDialog
				&& (preferences.dayRateDialogShown == -1 && daysSinceInstall >= 20 || preferences.dayRateDialogShown > 0
						&& daysSinceInstall - preferences.dayRateDialogShown >= 10)
				&& playerService.service != null
				&& !playerService.service.player.playing
				&& !(licenseManager.expired && LicenseManager.enabled)) {
			// The day is saved before the dialog is shown, so the next check measures its 10 days
			// from this value.
			preferences.dayRateDialogShown = daysSinceInstall;
			preferences.save();
			DialogFragment newFragment = new RateUsDialogFragment();
			newFragment.show(getFragmentManager(), "rateUsDialog");
		}
	}

	public void toggle(int offset) {
		// If the player is playing, it is paused. Otherwise playback resumes resumeDeltaSec
		// seconds before the stored position, e.g. position 90000 ms with a 3 s delta plays from
		// 87000 ms. The offset argument is not read.
		if (currentBook.currentBook != null)
			if (isPlaying())
				pausePlayback();
			else
				seekToMillis(currentBook.currentBook.position - preferences.resumeDeltaSec * 1000);
	}

	public void toggle(View v) {
		toggle(-preferences.resumeDeltaSec * 1000);
	}

	/**
	 * These fragment fields are set by onTabSelected. playingFragment is also set by
	 * NowPlayingFragment.onAttach.
	 */
	private LibraryFragment libraryFragment;
	public NowPlayingFragment playingFragment;
	public PlayerBarFragment playerBarFragment;
	GotoFragment gotoFragment;

	/**
	 * Replaced wholesale whenever the library is reloaded from the database.
	 */
	private Library currentBook;
	/**
	 * refreshPlayingView reads this flag and does nothing while it is true.
	 */
	public boolean libraryLoading;
	public PlayerServiceController playerService;
	public ReaderDrawables themeManager;

	private AudioManager audioManager;

	// cleared while another activity is started from here, so onStop keeps the service bound
	private boolean unbindOnStop;

	private void updateTitle() {
		// The custom title view is rebuilt from the current library, so it must be called again
		// after currentBook changes.
		getSupportActionBar().setCustomView(
				themeManager.createActionBarTitle(currentBook));
	}

	public void openBookDetails(int bookId) {
		Intent intent = new Intent(getApplicationContext(),
				BookDetailsActivity.class);
		// BookDetailsActivity receives the book id under "bookId"; its result returns as request
		// code 2.
		intent.putExtra("bookId", bookId);
		pausePlayback();
		unbindOnStop = false;
		startActivityForResult(intent, 2);
	}

	// the bookmark chosen in showBookmarkActions
	int bookmarkPosition, bookmarkIndex;

	public void updateBookmarkDescription(String description) {
		// The database row is found by book id and the bookmark's position, and only the title
		// changes, so the position stays valid as the key.
		int position = currentBook.currentBook.bookmarks.get(bookmarkIndex).position;
		currentBook.currentBook.bookmarks.get(bookmarkIndex).title = description;
		BookDatabase.getInstance(getApplicationContext())
				.updateBookmarkDescription(currentBook.currentBook.id, position, description);

		if (isPlayingShown())
			playingFragment.updateWidgets();
		if (isGotoShown())
			gotoFragment.populateList(currentBook.currentBook);
	}

	void showUpdateBookmarkDialog() {
		DialogFragment newFragment = new EditBookmarkDialogFragment();
		newFragment.show(getFragmentManager(), "updateBookmark");
	}
}
