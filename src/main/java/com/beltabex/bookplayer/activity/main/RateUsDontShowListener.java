/*
 * Maps the don't-show checkbox onto enableRateDialog, inverted, and saves on every change.
 */
package com.beltabex.bookplayer.activity.main;

import android.widget.CompoundButton;

import com.beltabex.bookplayer.util.AppPreferences;

class RateUsDontShowListener implements CompoundButton.OnCheckedChangeListener {
  final RateUsDialogFragment dialog;
  final AppPreferences settings;
  
  RateUsDontShowListener(RateUsDialogFragment dialog, AppPreferences settings) {
    this.dialog = dialog;
    this.settings = settings;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView,
      boolean isChecked) {
    // Checked means do not show, so true stores false; unticking the box stores true again.
    settings.enableRateDialog = !isChecked;
    settings.save();
  }
}
