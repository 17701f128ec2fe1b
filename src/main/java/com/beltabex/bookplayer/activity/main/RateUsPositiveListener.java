/*
 * Yes button of the rate-us dialog: opens the app's review page through ReviewLauncher, then turns
 * the prompt off.
 */
package com.beltabex.bookplayer.activity.main;

import android.content.DialogInterface;

import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.util.review.ReviewLauncher;

class RateUsPositiveListener implements DialogInterface.OnClickListener {
  final RateUsDialogFragment dialog;
  final AppPreferences settings;
  
  RateUsPositiveListener(RateUsDialogFragment dialog, AppPreferences settings) {
    this.dialog = dialog;
    this.settings = settings;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    new ReviewLauncher(dialog.activity).openApplicationReviewPage();

    // Cleared after launching, so a user who agreed has enableRateDialog stored as false by the
    // save below.
    settings.enableRateDialog = false;
    settings.save();
  }
}
