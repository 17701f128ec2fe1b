/*
 * Builds the rate-us prompt from a layout with a don't-show checkbox, plus yes and no buttons. One
 * AppPreferences instance is shared by two listeners: the checkbox listener sets enableRateDialog
 * to the opposite of its state, and the yes listener opens the review page and clears it. No just
 * closes the dialog.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.util.AppPreferences;

public class RateUsDialogFragment extends DialogFragment {
  com.beltabex.bookplayer.activity.BaseActivity activity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host is not a BaseActivity, which the review
    // launcher and preferences are built from.
    this.activity = (com.beltabex.bookplayer.activity.BaseActivity)activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    getResources();

    // Built on the host stored in onAttach rather than on getActivity(), so onAttach must have run
    // first.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final AppPreferences settings = AppPreferences.getInstance(activity);

    LayoutInflater inflater = activity.getLayoutInflater();
    ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dialog_rate_us, null);

    CheckBox checkBox = (CheckBox)layout.findViewById(R.id.dont_show_checkbox);
    // Each toggle writes the setting at once, so ticking it takes effect even if the dialog is
    // then dismissed without a button.
    checkBox.setOnCheckedChangeListener(new RateUsDontShowListener(this, settings));

    builder.setTitle(R.string.rate_us_title).setView(layout)
      .setPositiveButton(R.string.rate_yes, new RateUsPositiveListener(this, settings))
      .setNegativeButton(R.string.rate_no, new RateUsNegativeListener(this));

    return builder.create();
  }
}
