/*
 * Receives the library broadcast registered by LibraryFragment. On any such intent it reloads the
 * books from BookDatabase into the activity's model and tells the list adapter to redraw its rows.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.beltabex.bookplayer.database.BookDatabase;

class LibraryReceiver extends BroadcastReceiver {
    final LibraryFragment fragment;
    
    LibraryReceiver(LibraryFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        BookDatabase.getInstance(fragment.getActivity()).loadOtherBooks(fragment.activity.getCurrentBook());
        ((BaseAdapter)fragment.listView.getAdapter()).notifyDataSetChanged();
    }
}
