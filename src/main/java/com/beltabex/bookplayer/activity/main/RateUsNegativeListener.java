/*
 * No button of the rate-us dialog; the empty onClick leaves enableRateDialog untouched.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

class RateUsNegativeListener implements DialogInterface.OnClickListener {
  final RateUsDialogFragment dialog;
  
  RateUsNegativeListener(RateUsDialogFragment dialog) {
    this.dialog = dialog; 
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
  }
}
