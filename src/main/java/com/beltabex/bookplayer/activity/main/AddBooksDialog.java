/*
 * Shows a dialog listing the ways to add books and forwards the chosen row to BookPlayerActivity.
 * onAttach builds a SimpleAdapter from two parallel string arrays before onCreateDialog hands that
 * adapter to the AlertDialog builder. onClick maps the row index to one of the activity's open
 * methods.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.beltabex.bookplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddBooksDialog extends DialogFragment implements DialogInterface.OnClickListener {
	BookPlayerActivity activity;
	private ListAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a BookPlayerActivity, because onClick calls back into
		// it through this field.
		this.activity = (BookPlayerActivity) activity;
		List<Map<String, String>> options = new ArrayList<Map<String, String>>();
		String[] optionStrings = activity.getResources().getStringArray(
				R.array.add_books_dialog_options);
		String[] optionDescriptions = activity.getResources().getStringArray(
				R.array.add_books_dialog_option_hints);
		// Each title is paired with the hint at the same index, so the hints array must be at
		// least as long as the titles array. The row order set here fixes the indices 0, 1 and 2
		// that onClick switches on.
		for (int i = 0; i < optionStrings.length; i++) {
			Map<String, String> option = new HashMap<String, String>();
			option.put(keys[0], optionStrings[i]);
			option.put(keys[1], optionDescriptions[i]);
			options.add(option);
		}
		adapter = new SimpleAdapter(activity, options, R.layout.dialog_add_book_item,
				keys, optionHints);
	}

	/**
	 * keys[i] is shown in the view with id optionHints[i], so "option" goes to R.id.option and
	 * "hint" goes to R.id.option_hint.
	 */
	private static final String[] keys = { "option", "hint" };
	private static final int[] optionHints = { R.id.option, R.id.option_hint };

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_book_dialog_title)
				.setAdapter(adapter, this)
				.setNegativeButton(R.string.cancel, this).create();
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The Cancel button arrives as DialogInterface.BUTTON_NEGATIVE, which matches no case, so
		// it only closes the dialog.
		switch (which) {
		case 0:
			activity.openAddBooks();
			break;
		case 1:
			activity.openFileBrowser();
			break;
		case 2:
			activity.openDownloads();
			break;
		}
	}
}
