package com.beltabex.bookplayer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.beltabex.bookplayer.R;

import java.util.Calendar;

public class AboutDialog extends DialogFragment 
{
	private static final String TAG = AboutDialog.class.getSimpleName();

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
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Example: in 2016 the year text becomes "2014 - 2016", while in 2014 itself it is just
        // "2014".
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        String yearFormat = "2014 - %d";
        if(thisYear == 2014)
        {
        	yearFormat = "%d";
        }
        
        String yearText = String.format(yearFormat, thisYear);
        // Stays empty if the package lookup fails, so the message still formats with a blank
        // version.
        String versionName = "";
        try 
        {
	        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
	        versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
			// should not happen
        	Log.e(TAG, e.getMessage());
		}
		
        Resources res = this.getResources();
        // Licensed is checked before expired, and the trial line with the days remaining is shown
        // only when neither holds.
        String licenseMessage = "";
        
        // Full version installed
        if(activity.licenseManager.isLicensed())
        {
        	licenseMessage = res.getString(R.string.about_full_version);
        }
        // Basic version after the trial has expired
        else if(activity.licenseManager.expired)
        {
        	licenseMessage = res.getString(R.string.about_basic_version);
        }
        // Trial period
        else
        {
        	licenseMessage = 
        		String.format(
        	    res.getString(R.string.about_trial_period_fmt),
        	    activity.licenseManager.daysRemaining());
        }
        
        // The arguments must match the order of the placeholders in about_fmt: name, version,
        // license line, then years.
        builder
        .setMessage(
            String.format(
	            getResources().getString(R.string.about_fmt),
	            getResources().getString(R.string.app_name),
	            versionName,
	            licenseMessage,
	            yearText
            )
        )
        
        .setPositiveButton(R.string.ok, new AboutDialogListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
