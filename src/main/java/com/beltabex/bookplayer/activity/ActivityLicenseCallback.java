/*
 * Runs when the startup wait in BaseActivity ends and picks at most one license prompt. An
 * unlicensed user with 15 or fewer days left, below the stored grace period, gets the
 * expiring-license dialog. Otherwise an unlicensed user whose purchased flag is unset gets the
 * welcome dialog. In all other cases the activity's onLicenseStatus hook gets the days since
 * install. Nothing happens while the activity is stopped, no dialog opens while What's New is
 * showing, and the success flag is ignored.
 */
package com.beltabex.bookplayer.activity;

import com.beltabex.bookplayer.task.WaitListener;

class ActivityLicenseCallback implements WaitListener
{
	final BaseActivity activity;
	
	ActivityLicenseCallback(BaseActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onWaitFinished(Boolean success) 
	{
        // Check license status
        if(!activity.licenseManager.isLicensed())
        {
        	int daysRemaining = activity.licenseManager.daysRemaining();
        	// Example: with gracePeriodDays at 15 and 10 days left, the warning shows and the
        	// saved limit drops to 10, so the next warning needs 9 or fewer.
        	if(!activity.showingWhatsNew && daysRemaining <= 15
        			&& daysRemaining < activity.licenseManager.gracePeriodDays 
        			&& activity.started)
        	{
    			// Days to expiry
        		activity.licenseManager.gracePeriodDays = daysRemaining;
        		activity.licenseManager.setPurchased(true);
        		activity.licenseManager.save();
    	    	ExpiringLicenseDialog.newInstance(daysRemaining)
    	    	.show(activity.getFragmentManager(), "daysToExpireDialog");
        	}
        	// First start: show the welcome screen
        	else if(!activity.showingWhatsNew 
        			&& !activity.licenseManager.isPurchased()
        			&& activity.started)
        	{
        		// The flag is set and saved before showing, because this branch requires it unset.
        		activity.licenseManager.setPurchased(true);
        		activity.licenseManager.save();
        		WelcomeDialog welcomeDialog = new WelcomeDialog();    			
    			welcomeDialog.show(activity.getFragmentManager(), "welcomeScreen");
        	}
        	else if(activity.started)
        	{
    	    	activity.onLicenseStatus(activity.licenseManager.daysSinceInstall());
        	}

        } // if not licensed
        else if(activity.started)
        {
        	activity.onLicenseStatus(activity.licenseManager.daysSinceInstall());
        }

	}
}
