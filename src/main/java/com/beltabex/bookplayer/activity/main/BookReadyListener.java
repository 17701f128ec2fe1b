/*
 * Wait-completion callback from GotoFragment.onResume. It loads and shows the current book's list
 * only when the condition was satisfied.
 */
package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.WaitListener;

class BookReadyListener implements WaitListener {
    final GotoFragment fragment;
    
    BookReadyListener(GotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onWaitFinished(Boolean satisfied) {
        if (satisfied) {
            fragment.loadCurrentBook();
        }
    }
}
