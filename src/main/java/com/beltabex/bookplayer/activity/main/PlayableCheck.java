package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.ConditionCheck;

class PlayableCheck implements ConditionCheck {
    final GotoFragment fragment;
    
    PlayableCheck(GotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isSatisfied() {
        // Ready once the service is bound, the view exists, and either no current book is set or
        // the player's book has finished loading; also once the fragment is detached.
        return fragment.getActivity() == null || ((BookPlayerActivity)fragment.getActivity()).playerService.service != null &&
                (((BookPlayerActivity)fragment.getActivity()).getCurrentBook().currentBook == null ||
                 ((BookPlayerActivity)fragment.getActivity()).playerService.service.player.book != null && 
               ((BookPlayerActivity)fragment.getActivity()).playerService.service.player.book.loaded
              ) &&
              fragment.rootView != null;
    }

}
