package com.beltabex.bookplayer.activity;

import android.app.Fragment;

/**
 * Lets a fragment ask its host to swap the visible fragment without knowing the container.
 */
public interface FragmentSwitcher 
{
	/**
	 * Commits fragment transaction to replace the fragment in the fragment container.
	 */
	void showFragment(String tag, Fragment fragment);
}
