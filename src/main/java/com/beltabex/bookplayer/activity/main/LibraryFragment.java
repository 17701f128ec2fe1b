/*
 * Hosts the library list. onCreateView inflates the layout and keeps the ListView, and
 * onActivityCreated attaches a LibraryAdapter plus the click and long-click listeners. While
 * started, the fragment listens on the local broadcast manager for the library action, and
 * LibraryReceiver then reloads the books and refreshes the list. onStart also does this reload
 * once itself.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.database.BookDatabase;

public class LibraryFragment extends Fragment {
    BookPlayerActivity activity;
    public ListView listView; 
    
    BroadcastReceiver receiver = new LibraryReceiver(this);
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView is already set when the adapter is attached.
        listView.setAdapter(new LibraryAdapter((BookPlayerActivity)getActivity()));
        listView.setOnItemClickListener(new LibraryItemClickListener(this));
        listView.setOnItemLongClickListener(new LibraryItemLongClickListener(this));
        listView.invalidate();
    }

    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BookPlayerActivity)activity;
    }

    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_library_layout, container, false);

        listView = (ListView)rootView.findViewById(R.id.library_grid);

        return rootView;
    }

    
    
    
    @Override
    public void onStart() {
        // Reloads the books from BookDatabase into the activity's current-book model before
        // notifying the adapter, since the receiver is not registered while the fragment is
        // stopped.
        super.onStart();
        
        // update the state of all the books 
        BookDatabase.getInstance(getActivity()).loadOtherBooks(activity.getCurrentBook());
        
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        
        // set up the broadcast receiver        
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(receiver, new IntentFilter("com.beltabex.booplayer.download.LIBRARY_BROADCAST"));
        
        // Enables the download menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts are handled only between onStart
        // and onStop.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
    
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.download, menu);   
    }    
}
