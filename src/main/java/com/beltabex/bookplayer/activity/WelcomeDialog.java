/*
 * Shows the first-start welcome message, filling welcome_fmt with the app name, the trial days
 * remaining and the price string. These come from the host activity's license manager, which
 * onAttach captures before onCreateDialog runs. OK only dismisses the dialog.
 */
package com.beltabex.bookplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class WelcomeDialog extends DialogFragment 
{
	BaseActivity activity;
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        String title = getResources().getString(R.string.welcomeTitle);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // A null price token is replaced by an empty string before formatting.
        String price = activity.licenseManager.getPurchaseToken();
        
        String message = String.format(getResources().getString(R.string.welcome_fmt),
        		getResources().getString(R.string.app_name),
        		activity.licenseManager.daysRemaining(),
        		price == null ? "" : price);
        
        builder.setTitle(title).setMessage(message)

        .setPositiveButton(R.string.ok, new WelcomeDialogListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
