/*
 * No button of the forget dialog; the empty onClick lets the dialog close without calling
 * resetProgress.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class ForgetCancelListener implements DialogInterface.OnClickListener {
  final ForgetWatermarkDialogFragment fragment;
  
  ForgetCancelListener(ForgetWatermarkDialogFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
