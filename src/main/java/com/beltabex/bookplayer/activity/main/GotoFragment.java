/*
 * Shows the current book's chapters and bookmarks as one list sorted by offset, and lets the user
 * select bookmarks to delete or edit. On resume a WaitForConditionTask checks PlayableCheck and,
 * through BookReadyListener, calls loadCurrentBook to fill the list. Row listeners write into the
 * shared selected array and call updateSelectionMode, which starts or ends the action mode run by
 * GotoActionModeCallback. Switching modes rebuilds the list, because rows differ between the two
 * modes.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.model.Book;
import com.beltabex.bookplayer.util.TimeFormatter;
import com.beltabex.bookplayer.task.WaitForConditionTask;

import java.util.Arrays;

public class GotoFragment extends Fragment { 
    
    BookPlayerActivity activity;    
    boolean resumed;
    ViewGroup rootView;
    ActionMode actionMode;
    /**
     * multipleSelected is true while more than one bookmark is checked. menuShown is true while
     * the action mode shows the menu that includes the edit item.
     */
    boolean menuShown, multipleSelected;
    
    Book book;
    LayoutInflater inflater;
    
    /**
     * One flag per bookmark, indexed by the bookmark's position in book.bookmarks; only the first
     * bookmarks.size() entries are read or cleared. populateList grows it for a book with more
     * than 200 bookmarks.
     */
    boolean[] selected = new boolean[200];
    
    /**
     * Starts as a fixed title and is replaced by a localized string resource when the fragment
     * attaches.
     */
    static String functionName = "Goto";
    
    static String getFunctionName() {
        return functionName;
    }
    
    private final ActionMode.Callback actionModeCallback = new GotoActionModeCallback(this);
    
    /**
     * Enters or exits the actionMode if necessary
     */
    final void updateSelectionMode(Book book, LayoutInflater inflater) {
        int selectionCount = 0;
        for (int i = 0; i < book.bookmarks.size(); i++) 
            if (selected[i]) selectionCount++;
        
        // With no bookmark selected, it leaves the action mode if one is active and redraws the
        // rows without check boxes.
        if (selectionCount == 0) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
                populateList(book);
            }
            
        } else {
            // On the first selection it starts the mode and redraws, so bookmark rows get check
            // boxes and chapter rows disappear.
            if (actionMode == null) {
                actionMode = activity.startActionMode(actionModeCallback);
                populateList(book);
            }            
            // Invalidates only when the count crosses one. For example, going from 1 to 2
            // selections sets multipleSelected to true, and invalidate reruns onPrepareActionMode
            // to drop the edit item.
            if (multipleSelected != selectionCount > 1) {
                multipleSelected = !multipleSelected;
                actionMode.invalidate();
            }
        }
    }
    
    /**
     * Show the chapters and bookmarks of the activity's current book
     */
    final void loadCurrentBook() {
        book = activity.getCurrentBook().currentBook;
        if (book != null) {
            populateList(book);
            // Brings the action mode in line with whatever flags are still set in selected.
            updateSelectionMode(book, inflater);

        } else {
            Toast.makeText(activity, R.string.select_book_from_library, Toast.LENGTH_LONG).show();
        }        
    }
    
    //
    // Event Handlers
    //
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BookPlayerActivity)activity;
        // Registers itself with the activity so the activity can reach this fragment directly.
        this.activity.gotoFragment = this;
        functionName = activity.getString(R.string.title_section3);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        actionMode = null;
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_goto, container, false);        
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Defers loading until PlayableCheck holds, because the service, its book and this
        // fragment's view may not be ready yet on resume.
        new WaitForConditionTask(new BookReadyListener(this), new PlayableCheck(this))
            .execute(10 * 60 * 1000, 200);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        // Ends the action mode when the fragment stops, so the mode does not outlive the visible
        // list.
        if (actionMode != null) actionMode.finish();
        actionMode = null;
    }
    
    /**
     * Populate the table of chapters and bookmarks with data  
     */
    void populateList(Book book) {
        ViewGroup linearLayout = (ViewGroup)rootView.findViewById(R.id.gotoTable);
        
        // clear out the old stuff
        linearLayout.removeAllViews();
        
        if (book == null) return;
        // Grows the flags so every bookmark index is valid; Arrays.copyOf keeps the existing
        // flags.
        if (selected.length < book.bookmarks.size()) selected = Arrays.copyOf(selected, book.bookmarks.size());
        
        // merge chapters and bookmarks in order of their offsets
        int chapter = 0, bookmark = 0;

        // Two-pointer merge by offset. For example, chapters at 0 and 60000 with a bookmark at
        // 30000 give chapter 1, the bookmark, then chapter 2. A list that is used up reports
        // MAX_VALUE so the other list drains.
        while (chapter < book.chapters.size() || bookmark < book.bookmarks.size()) {
            
            int chapterOffset = chapter < book.chapters.size() ? (int)book.chapters.get(chapter).firstTrack.startOffset : Integer.MAX_VALUE;
            int bookmarkOffset = bookmark < book.bookmarks.size() ? book.bookmarks.get(bookmark).position : Integer.MAX_VALUE;
            
            // When the offsets are equal, the chapter comes first.
            if (chapterOffset <= bookmarkOffset) {
                // Chapters are skipped in selection mode, but chapter still advances so the merge
                // keeps moving.
                if (actionMode == null) {
                    // insert chapter
                    Book.Chapter chap = book.chapters.get(chapter);
                    ViewGroup subLayout = (ViewGroup)inflater.inflate(R.layout.chapter_goto_row, linearLayout, false);
                    // The row label is the 1-based index padded to two characters, so index 0
                    // shows " 1.".
                    linearLayout.addView(subLayout);
                    
                    ((TextView)subLayout.findViewById(R.id.chapterNumber)).setText(String.format("%2d.", chapter + 1));
                    ((TextView)subLayout.findViewById(R.id.chapterOffset)).setText(TimeFormatter.formatClock(chap.firstTrack.startOffset));
                    ((TextView)subLayout.findViewById(R.id.chapterName)).setText(chap.name);
                    subLayout.setOnClickListener(new ChapterClickListener(this, book, chap));
                }
                
                chapter++;
            } else {
                Book.Bookmark mark = book.bookmarks.get(bookmark);
                ViewGroup subLayout = (ViewGroup)inflater.inflate(R.layout.bookmark_goto_row, linearLayout, false);
                linearLayout.addView(subLayout);
                
                ((TextView)subLayout.findViewById(R.id.bookmarkOffset)).setText(TimeFormatter.formatClock(mark.position));
                ((TextView)subLayout.findViewById(R.id.bookmarkDescription)).setText(mark.title == null ? "" :  mark.title);
                ((ImageView)subLayout.findViewById(R.id.bookmarkImage)).setImageBitmap(activity.themeManager.bitmaps.getBookmark(mark.id));

                if (actionMode == null) {
                    subLayout.findViewById(R.id.bookmarkSelected).setVisibility(View.GONE);                    
                    subLayout.setOnClickListener(new BookmarkClickListener(this, book, mark));
                    // The bookmark's list index is passed so the selection flags line up with
                    // book.bookmarks.
                    subLayout.setOnLongClickListener(new BookmarkLongClickListener(this, bookmark, book));
                    
                } else {
                    CheckBox checkBox = (CheckBox)subLayout.findViewById(R.id.bookmarkSelected);
                    // The checked state is set before the change listener is attached, so
                    // rebuilding the rows does not fire BookmarkCheckedListener.
                    checkBox.setChecked(selected[bookmark]);
                    // Tapping anywhere on the row toggles the box.
                    subLayout.setOnClickListener(new CheckBoxToggleListener(this, checkBox));
                    checkBox.setOnCheckedChangeListener(new BookmarkCheckedListener(this, bookmark, book));
                }
                bookmark++;
            }           
        }
        linearLayout.invalidate();
    }
}
