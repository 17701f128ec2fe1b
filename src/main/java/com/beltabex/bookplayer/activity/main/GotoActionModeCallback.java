/*
 * Drives the contextual action mode for selecting bookmarks in GotoFragment. Creating the mode
 * shows the delete/edit menu and switches the action bar from tabs to standard navigation.
 * onPrepareActionMode swaps between that menu and a delete-only one as the fragment's
 * multipleSelected flag changes, and menuShown records which menu is up. Destroying the mode
 * restores tabs, clears the selection and rebuilds the list.
 */
package com.beltabex.bookplayer.activity.main;

import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.beltabex.bookplayer.R;

class GotoActionModeCallback implements ActionMode.Callback {
    final GotoFragment fragment;
    
    GotoActionModeCallback(GotoFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int bookmarkIndex;
        
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.delete:
            // The flags are copied before finishing, because ending the mode clears
            // fragment.selected while the delete dialog still needs this snapshot.
            fragment.activity.checkedBookmarks = fragment.selected.clone();
            fragment.activity.showDeleteBookmarkDialog();
            mode.finish();
            handled = true;
            break;
        case R.id.edit:
            // Edit works on one bookmark, so the first selected index is taken. If none is set,
            // the loop stops at size() and no dialog opens.
            for (bookmarkIndex = 0; bookmarkIndex < fragment.book.bookmarks.size(); bookmarkIndex++) 
                if (fragment.selected[bookmarkIndex]) break; 
            if (bookmarkIndex < fragment.book.bookmarks.size()) {
                fragment.activity.bookmarkIndex = bookmarkIndex; 
                fragment.activity.showUpdateBookmarkDialog();
            }
            mode.finish();
            handled = true;
            break;
        }
        return handled;
    }

    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.delete_edit_done, menu);
        fragment.menuShown = true;
        fragment.activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        return true;
    }

    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // fix the action bar
        
        // deselect
        for (int i = 0; i < fragment.book.bookmarks.size(); i++)
            fragment.selected[i] = false;
        
        // Cleared before rebuilding so that populateList draws normal rows, with chapters and
        // without check boxes.
        fragment.actionMode = null;
        
        // rebuild list
        fragment.populateList(fragment.book);
    }

    
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean handled = false;
        // Edit applies to a single bookmark, so the menu drops it when several are selected and
        // brings it back when only one is. Each branch runs only when that state changes.
        if (fragment.menuShown && fragment.multipleSelected) {
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_done, menu);
            fragment.menuShown = false;
            handled = true;
        } else if (!fragment.menuShown && !fragment.multipleSelected) {
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_edit_done, menu);
            fragment.menuShown = true;
        }
        
        return handled;
    }
    
    
}
