/*
 * Shows the import queue as a list backed by QueueAdapter. It registers itself with
 * DownloadActivity on attach. It reloads the items on every resume and whenever the queue
 * broadcast arrives. The receiver is registered in onStart and unregistered in onStop, so updates
 * reach the list only while the fragment is started. Taps go to QueueItemClickListener, which
 * opens the action dialog.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beltabex.bookplayer.R;

/*
 * A fragment showing the list of items in the import queue
 *
 */
public class QueueFragment extends Fragment{
	// View related instance fields
	DownloadActivity activity;
	ListView queueListView;

	/**
	 * Needs onCreateView to have run, since the adapter is taken from queueListView.
	 */
	public void refresh() {
		QueueAdapter adapter = (QueueAdapter)queueListView.getAdapter();
		adapter.loadItems();   // Refresh adapter items
		adapter.notifyDataSetChanged(); // Notify the view
	}
	
    /**
     * register itself to the activity
     */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (DownloadActivity)activity;
		this.activity.setQueueFragment(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_download_queue, container, false);
		queueListView = (ListView)rootView.findViewById(R.id.queue);
		// The adapter starts empty; onResume's refresh fills it.
		queueListView.setAdapter(new QueueAdapter(activity));
		queueListView.setOnItemClickListener(new  QueueItemClickListener(activity));
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the activity reference prevents the fragment from holding it after detach.
		this.activity = null;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getActivity is used here because the broadcast manager needs a Context.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
				new IntentFilter("com.beltabex.booplayer.download.QUEUE_BROADCAST"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity())
		.unregisterReceiver(receiver);
	}
	
	// Data members
	BroadcastReceiver receiver = new QueueReceiver(this);
}
