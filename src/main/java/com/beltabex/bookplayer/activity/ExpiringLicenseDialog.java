/*
 * Warns that the trial license is about to end or has ended, and offers to buy it. The day count
 * travels through the fragment arguments from newInstance to onCreate, so it survives the fragment
 * being recreated. The host BaseActivity, captured in onAttach, supplies the price string. Buy now
 * starts a purchase through that activity, and Maybe later only dismisses the dialog.
 */
package com.beltabex.bookplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;

import com.beltabex.bookplayer.R;

public class ExpiringLicenseDialog extends DialogFragment 
{
	private int daysLeft;
	BaseActivity activity;
	
	static ExpiringLicenseDialog newInstance(int daysToExpire)
	{
		ExpiringLicenseDialog fragment = new ExpiringLicenseDialog();
		Bundle args = new Bundle();
		args.putInt("daysToExpire", daysToExpire);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// getArguments is non-null only when the fragment was made through newInstance.
		daysLeft = this.getArguments().getInt("daysToExpire");
    }
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Reuses the welcome title for this dialog.
        String title = getResources().getString(R.string.welcomeTitle);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String price = activity.licenseManager.getPurchaseToken();
        String messageBody = null;
        // Example: a daysLeft of 3 picks the plural form for 3 and puts 3 into it, while 0 or less
        // shows the expired text.
        if(daysLeft > 0)
        {
        	Resources res = getResources();
        	messageBody = String.format(res.getQuantityString(
        			R.plurals.license_expiration, daysLeft), daysLeft);
        }
        else
        {
        	messageBody = getResources().getString(R.string.license_expired);
        }
        
        // A null price token becomes an empty string, so the buy sentence still formats.
        String message = messageBody + '\n' + String.format(getResources().getString(R.string.You_can_buy),
        		price == null ? "" : price);
        
        builder.setTitle(title).setMessage(message)
        	   .setPositiveButton(R.string.buy_now, new BuyNowListener(this))
        	   .setNeutralButton(R.string.maybe_later, new MaybeLaterListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
