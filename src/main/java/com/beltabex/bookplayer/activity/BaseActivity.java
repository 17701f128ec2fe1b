package com.beltabex.bookplayer.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.beltabex.bookplayer.R;
import com.beltabex.bookplayer.activity.help.HelpActivity;
import com.beltabex.bookplayer.activity.setting.SettingsActivity;
import com.beltabex.bookplayer.licensing.BillingManager;
import com.beltabex.bookplayer.licensing.LicenseManager;
import com.beltabex.bookplayer.util.AppPreferences;
import com.beltabex.bookplayer.util.review.ReviewLauncher;
import com.beltabex.bookplayer.task.WaitForConditionTask;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends android.support.v7.app.ActionBarActivity 
{
    boolean started;
    
	protected LicenseManager licenseManager;
	
	boolean licenseCheckPending;
	
	private BillingManager billingHelper;
	
	boolean showingWhatsNew;
	
	public AppPreferences preferences;
	
	String[] newChanges;
	
	public Handler handler;

	protected boolean exiting = false;
	
	/**
	 * Parses a version string such as 5.0.0 into a single comparable number.
	 * Missing components count as zero.
	 */
	private static long parseVersionCode(String versionStringIn)
	{
		// Appending ".0.0.0" guarantees at least four parts, so "5.1" splits into 5, 1, 0, 0 and
		// gives 5010000. Parts after the fourth are ignored.
		String versionString = versionStringIn + ".0.0.0"; 
		
		String[] parts = versionString.split("\\.");
		// Every part must be plain digits or parseInt throws NumberFormatException. Parts after
		// the first must stay below 100 to keep their places apart: "5.2.1" gives 5020100.
		long component1 = Integer.parseInt(parts[0]);
		long component2 = Integer.parseInt(parts[1]);
		long component3 = Integer.parseInt(parts[2]);
		long component4 = Integer.parseInt(parts[3]);
		// add and return the value
		return 1000000 * component1 + 10000 * component2 + 100 * component3 + component4;
	}
	
	/**
	 * Called at the start of onOptionsItemSelected(). Subclasses can override
	 * to react to the selected item first.
     */
	protected void onBeforeMenuItemSelected(MenuItem item)
	{
		
	}
    
    private void updateBuyMenuItem(Menu menu)
    {
		// Licensed users lose the buy item entirely instead of seeing it disabled.
		if(licenseManager.isLicensed())
		{
	    	menu.removeItem(R.id.menu_buy);
		}
		else 
		{
			// The stored token is shown as the price next to the buy item; it is null until a
			// price has been reported.
			String purchaseToken = licenseManager.getPurchaseToken();
			if(purchaseToken != null )
			{
				MenuItem buyItem = menu.findItem(R.id.menu_buy);
				buyItem.setTitle(getResources().getString(R.string.menu_buy) + " " + licenseManager.getPurchaseToken());
			}
		}
    }
    
	/**
	 * Initiates the purchase of license.
	 */
	void startPurchase()
	{
		// Check that the license for this activity has not already been purchased
		if(licenseManager.isLicensed())
		{
			// Shown instead of starting a second purchase. billingHelper is not touched on this
			// path, which matters because it is null while licensed.
			Toast.makeText(this, R.string.purchase_already_done, Toast.LENGTH_SHORT).show();
		}
		else if(!billingHelper.startPurchase())
		{
			Toast.makeText(this, R.string.purchase_not_possible, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns array of new changes that we haven't seen, or null if nothing new.
	 */
	private String[] getNewChanges()
	{
        // Stays null on lookup failure or when nothing is due to be shown, which onStart treats
        // the same as no changes.
        String[] newChanges = null;
		PackageInfo pInfo = null;
		String versionName;
        try 
        {
	        // Flags 0 fetch only the basic package info, which is enough for versionName.
	        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionName = pInfo.versionName;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			//Shouldn't happen
        	Log.e("BookPLayerActivity", "Can't get version name", e);
        	return newChanges;
		}
		
		// The new version name is saved before any changes are built, so each release's notes are
		// offered only once.
		if(!versionName.equals(preferences.previousVersionName))
		{
			// A stored previous name of "" or null would make parsing throw; a previous version
			// that parses to zero means a first run, where notes are skipped.
			long oldVersionCode = parseVersionCode(preferences.previousVersionName);
			long newVersionCode = parseVersionCode(versionName);
			preferences.previousVersionName = versionName;
			preferences.save();
			
			// If this is the first time the users has seen the release notes,
			// just mark the changes as seen but don't show them
			if(oldVersionCode != 0)
			{
				// There are changes to show
				List<String> newChangesList = new ArrayList<String>();
				String[] stringArrayChanges = getResources().getStringArray(R.array.changes);
				for (String changesStr : stringArrayChanges) 
		        {
		        	// Each entry in the changes array must begin with a version name followed by a
		        	// space; with no space, substring throws.
		        	int versionNameEndIndex = changesStr.indexOf(' ');
		        	String versionNameStr = changesStr.substring(0, versionNameEndIndex);
		        	long changesVersionCode = parseVersionCode(versionNameStr);
		        	// Keeps entries newer than the last seen version and no newer than the
		        	// installed one: upgrading 5.0 to 5.2 shows 5.1 and 5.2, not 5.0.
		        	if(changesVersionCode <= newVersionCode && changesVersionCode > oldVersionCode)
		        	{
		        		newChangesList.add(changesStr);
		        	}
		        }
				// This is an empty array when no entry falls in the range; onStart treats it like
				// null and shows no dialog.
				newChanges = newChangesList.toArray(new String[0]);
			}
	    }
		
		return newChanges;
	}

	/**
	 * Returns the help file name.
	 */
	protected String getHelpFileName()
	{
		return getResources().getString(R.string.help_file_name);
	}
	
	/**
	 * Returns the help anchor of the help file.
	 */
	abstract protected String getHelpAnchor();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("YAP_Activity", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);

		// Result code 23 is the exit signal set by the exit menu item; passing it upward closes
		// every activity in the chain.
		if (resultCode == 23) 
		{
			exiting = true;
			setResult(23);
			finish();
		} 
		else 
		{
			// let the billing helper handle purchase results first
			if (requestCode != 10001
					|| !billingHelper.getHelper().handleActivityResult(requestCode, resultCode, data)) 
			{
				super.onActivityResult(requestCode, resultCode, data);
			} 
			else 
			{
				// Reached only when the billing helper accepted the result, so requestCode is
				// always 10001 here.
				if (requestCode == 10001)
					Log.d("YAP_Activity", "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Preferences and the license manager are set here because onStart, which follows, reads
		// both.
		preferences = AppPreferences.getInstance(this);
		
		// Bound to the main looper, so runnables posted to it run on the UI thread whichever
		// thread posts them.
		handler = new Handler(Looper.getMainLooper());

		licenseManager = LicenseManager.getInstance(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}



	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	

	/**
	 * Indicates we've completed the Play Billing setup.  We can now query inventory
	 * to see whether anything has been purchased.
	 */
	public final void onSetupFinished(Boolean success)
	{
		// Check whether licensed
		billingHelper.queryInventory();
	}
	
	
	/**
	 * Indicates whether we've determined whether we have a valid license for this application.
	 * 
	 * @param isLicensed  - If true, we either have a valid license or are in our trial period.
	 * @param actualPrice - A String suitable for display to the user indicating the current
	 *                      price of the software's in-app upgrade.  Null value indicates
	 *                      an error.
	 */
	public void onLicenseChecked(Boolean isLicensed, String actualPrice)
	{		
		// Reached from the billing check; clearing licenseCheckPending lets StartupWaitCondition
		// finish early.
		licenseManager.setLicensed(isLicensed);
		if(isLicensed)
		{
			// Rebuilds the menu so that onPrepareOptionsMenu drops the buy item.
			invalidateOptionsMenu();
		}
		// A null price means an error and leaves the stored price as it was.
		if(actualPrice != null)
		{
			// The menu is refreshed when the price text changes for an unlicensed user, so the buy
			// item shows the new price.
			String previousPrice = licenseManager.getPurchaseToken();
			licenseManager.setPurchaseToken(actualPrice);
			if(!isLicensed)
			{
				if(previousPrice == null || !previousPrice.equals(actualPrice))
				{
					invalidateOptionsMenu();
				}
			}
		}
		
		licenseCheckPending = false;
		licenseManager.requestVerificationNow();
	}

	
	/**
	 * Marks the license as purchased and notifies the user.
	 */
	public void onLicensePurchased()
	{
		licenseManager.setLicensed(true);
		invalidateOptionsMenu();
	
		// Notify user
		Toast.makeText(this, getResources().getString(R.string.license_purchased), Toast.LENGTH_SHORT).show();
	}
	
	
	
	/**
	 * Called with the number of days since installation when the license status is known.
	 */
	protected void onLicenseStatus(int daysSinceInstall)
	{
		
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Handle item selection
        boolean itemHandled = true;
        
        // Called for every item, including ones this switch does not handle.
        onBeforeMenuItemSelected(item);
        
    	switch(item.getItemId())
    	{
    		case R.id.menu_buy:
    		{
    			startPurchase();
    			break;
    		}
    	    case R.id.menu_settings:
    	    {
    			Intent intentMain = new Intent(getApplicationContext(),
    					SettingsActivity.class);
    			this.startActivity(intentMain);
    			break;
    		}
    	    case R.id.menu_help:
    	    {
    			Intent helpIntent = new Intent(getApplicationContext(),
    					HelpActivity.class);
    			// The help screen receives the file name and the anchor each subclass supplies.
    			helpIntent.putExtra("helpFileName", this.getHelpFileName());
    			helpIntent.putExtra("helpAnchor", this.getHelpAnchor());
    			this.startActivity(helpIntent);
    		    break;
            }
    	    case R.id.menu_rate:
    	    {
    			new ReviewLauncher(this).openApplicationReviewPage();
    			break;
    		}
    		case R.id.menu_exit:
    		{
    			// Result 23 tells the calling activity to finish as well.
    			exiting = true;
    			setResult(23);
     			finish();
    			break;
    		}
    		case R.id.menu_about:
    		{
    			AboutDialog aboutDialog = new AboutDialog();    			
    			aboutDialog.show(getFragmentManager(), "about");
    			break;
    		}
    	    default:
            {
    	    	// Returning false lets the framework pass the item on to other handlers.
    	    	itemHandled = false;
    		}
    		break;
    	}
    	
        return itemHandled;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Runs after each invalidateOptionsMenu call. The buy item is removed once licensed and
		// retitled when the price changes.
		updateBuyMenuItem(menu);
		
		return true;
	}
	
	
	

	@Override
	protected void onStart() 
	{
		super.onStart();

		started = true;
		
		// Release notes are computed before the license check so the callback can avoid stacking a
		// second dialog over them.
		newChanges = getNewChanges();
		showingWhatsNew = (newChanges != null && newChanges.length > 0);
		if(showingWhatsNew)
		{
			WhatsNewDialog whatsNewDialog = new WhatsNewDialog();    			
			whatsNewDialog.show(getFragmentManager(), "whatsNew");
		}
		
		// Fetched again on every start; isLicensed below decides whether a billing helper is
		// created.
		licenseManager = LicenseManager.getInstance(this);
		// Check for valid license, if necessary
		if(!licenseManager.isLicensed())
		{
			// The billing helper is created only when unlicensed and disposed in onStop, so it is
			// null while licensed.
			billingHelper = new BillingManager(this);
			billingHelper.checkSetup();

			licenseCheckPending = true;
			
			// Wait until the license check is done or the timeout has passed
			long startTime = System.currentTimeMillis();
			// Waits at most about two seconds for the license check before running the callback
			// either way.
			new WaitForConditionTask(new ActivityLicenseCallback(this),
					new StartupWaitCondition(this, startTime)).execute();
		}
		else
		{
			// Waits like the check above, so that the player service is bound by then.
			new WaitForConditionTask(new ActivityLicenseCallback(this),
					new StartupWaitCondition(this, System.currentTimeMillis())).execute();
		}
	}

    @Override
    protected void onStop()
    {
		// started is true only between onStart and onStop.
		started = false;
		
		if(billingHelper != null)
		{
			// Disposed on every stop and rebuilt on the next start, so no billing helper outlives
			// onStop.
			billingHelper.dispose();
			billingHelper = null;
		}
		
        super.onStop();
    }


}
