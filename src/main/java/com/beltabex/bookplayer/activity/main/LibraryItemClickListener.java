/*
 * Handles a tap on a library row by comparing the tapped book with the player service's book by
 * id. If they are the same loaded book, it just switches to the playing tab. Otherwise it pauses
 * playback of a different loaded book and loads the tapped book asynchronously.
 */
package com.beltabex.bookplayer.activity.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.service.BookLoadCallback;

class LibraryItemClickListener implements AdapterView.OnItemClickListener {
    final LibraryFragment fragment;
    
    LibraryItemClickListener(LibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // May be null when the player holds no book; both checks below guard against that.
        Book book = ((BookPlayerActivity)fragment.getActivity()).playerService.service.player.getBook();
        Book desiredBook = ((BookPlayerActivity)fragment.getActivity()).getCurrentBook().getBooks().get(position);
        // stop the loaded book if another one was picked
        if (book != null && book.loaded && desiredBook.id != book.id) {
            ((BookPlayerActivity)fragment.getActivity()).pausePlayback();
        }
        
        // load the book
        if (book != null && book.loaded && desiredBook.id == book.id) {
            ((BookPlayerActivity)fragment.getActivity()).showPlayingTab();
        } else {
            // Also reached when the tapped book matches by id but is not loaded yet, so it gets
            // loaded here.
            Toast.makeText(fragment.getActivity(), 
                    String.format(fragment.getActivity().getString(R.string.book_loading), desiredBook.title, desiredBook.author),
                    Toast.LENGTH_SHORT).show();
            
            desiredBook.loadAsync(new BookLoadCallback(desiredBook, (BookPlayerActivity)fragment.getActivity(), true));
        }
    }
}
