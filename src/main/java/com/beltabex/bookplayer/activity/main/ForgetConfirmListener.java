/*
 * Yes button of the forget dialog, calling resetProgress on the activity the fragment was attached
 * to.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class ForgetConfirmListener implements DialogInterface.OnClickListener {
  final ForgetWatermarkDialogFragment fragment;
  
  ForgetConfirmListener(ForgetWatermarkDialogFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.activity.resetProgress();
  }
}
