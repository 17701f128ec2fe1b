/*
 * Builds the Wi-Fi download warning as an AlertDialog whose custom layout holds a checkbox.
 * onAttach captures the host activity, and its preferences object is handed to
 * WifiCheckboxListener. The preference therefore changes as soon as the box is toggled, not when
 * OK is pressed.
 */
package com.beltabex.bookplayer.activity.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.util.AppPreferences;

/**
 * Warning dialog with a "don't show again" checkbox; it must be attached to a BaseActivity,
 * or the cast in onAttach throws.
 */
public class WifiDownloadWarningDialog extends DialogFragment {

	BaseActivity host;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (BaseActivity) activity;
    }
	
	@Override
	public Dialog onCreateDialog (Bundle instance) {
		// Relies on onAttach having set host, which the fragment lifecycle does before
		// onCreateDialog runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		final AppPreferences preferences = host.preferences;
		LayoutInflater inflater =  host.getLayoutInflater();
		
		// Inflated with no parent because the dialog builder takes the view and places it itself.
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_wifi_download,
			    null);
		
		CheckBox checkbox = (CheckBox) layout.findViewById(R.id.dont_show_checkbox);
		checkbox.setOnCheckedChangeListener(new WifiCheckboxListener(this, preferences));
		
		builder.setTitle(R.string.wifi_download_warning_title)
			   .setView(layout)
               .setPositiveButton(R.string.ok, 
            		   new WifiWarningOkListener(this));
        return builder.create();
	}
}
