/*
 * Shows a yes/no prompt built from the forget_watermark strings; yes calls the activity's
 * resetProgress through ForgetConfirmListener, and no does nothing beyond closing.
 */
package com.beltabex.bookplayer.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class ForgetWatermarkDialogFragment extends DialogFragment {
  BookPlayerActivity activity;
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Kept so the confirm listener can reach resetProgress; any host that is not a
    // BookPlayerActivity throws here.
    this.activity = (BookPlayerActivity)activity;
  }
    
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.forget_watermark_dialog_title)
      .setPositiveButton(R.string.forget_yes, new ForgetConfirmListener(this))
      .setNegativeButton(R.string.forget_no, new ForgetCancelListener(this));
    return builder.create();
  }
}
