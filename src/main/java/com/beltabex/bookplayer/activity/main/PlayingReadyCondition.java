package com.beltabex.bookplayer.activity.main;

import com.beltabex.bookplayer.task.ConditionCheck;

/**
 * Ready once the fragment is detached (there is nothing left to refresh), or when the service is
 * connected and either no book is current or the player has a playable book loaded.
 */
class PlayingReadyCondition implements ConditionCheck {
	final NowPlayingFragment fragment;

	PlayingReadyCondition(NowPlayingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean isSatisfied() {
		return fragment.activity == null
				|| (fragment.activity.playerService.service != null
				&& (fragment.activity.getCurrentBook().currentBook == null || (fragment.activity.playerService.service.player.book != null
						&& fragment.activity.playerService.service.player.book.loaded)));
	}
}
