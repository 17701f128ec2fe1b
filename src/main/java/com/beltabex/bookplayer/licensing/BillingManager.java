/*
 * Wraps BillingHelper for the single "license_full" product and reports outcomes to the
 * BaseActivity. The expected order is checkSetup, which calls onSetupFinished and records
 * setupDone; then queryInventory, which calls onInventoryReceived with the price and ownership;
 * and optionally startPurchase, which calls onPurchaseFinished. A purchase reaches the activity
 * only if its developer payload equals the random one stored by the latest startPurchase.
 */
package com.beltabex.bookplayer.licensing;

import android.util.Log;

import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.billing.BillingHelper;
import com.beltabex.bookplayer.billing.IabResult;
import com.beltabex.bookplayer.billing.Inventory;
import com.beltabex.bookplayer.billing.Purchase;
import com.beltabex.bookplayer.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Handles the in-app purchase of the full license and checks whether it was already bought.
 *
 */
public class BillingManager implements BillingHelper.PurchaseListener, BillingHelper.SetupListener, BillingHelper.InventoryListener {
	private final BaseActivity activity;
	private BillingHelper helper;
	private boolean setupDone;
	/**
	 * Set on each startPurchase, so only the most recently launched purchase can match it.
	 */
	private String payload;
	
	private static String buildLicenseKey() {
		String[] strings = 
			{"kiG9w0BAQEFAAOCAQ8AM",
			"IIBCgKCAQEA",
			"MIIBIjANBgkqh",
			"mRP0SmdctIIO1asopGp5LmsuPi7",
			"7waT3S5GIWC0KC8/q9+tIDzh/ZhocPsa/bZihWffW/pGu",
			"g+xvngjHDGj5aUYYkcg0++i+O",
			"UHy5pH6ewaZXYdYXosRT0rVgBZQSCBI/QORvsYZ",
			"klnQAX+cloxl5QXvqtvXSG",
			"WEJd5hyzPieaDexcC8T+QPacUcaKN/V2FEZ",
			"zlNsj/QbRZaG1HMUfnbC5mZquQ",
			"uweTyMOKGGtcTtfW5WMevbaQYwEDw4/u8s11JBfY",
			"sHq1A4D4GkBEvqqbjGjzSG",
			"n668odER3uRCv2cqxXwCBXz8Sshb",
			"JvBBuzBQKclawIDAQAB",
			"Ix6kJjQpNvl9SJ6ptyIP"
			};
		
		StringBuilder builder = new StringBuilder();
		// Reassemble the pieces in the order 2, 0, 1, 5, 3, 4, 8, 6, 7, ...
		for (int i = 0; i < strings.length; ++i)
		{
			// Keeps each block of three pieces together and rotates within it: for i = 4, 4/3*3 =
			// 3 and (4+2)%3 = 0, giving piece 3. The index stays in range only while the array
			// length is a multiple of three.
			builder.append(strings[(i / 3 * 3) + ((i + 2) % 3)]);
		}
		return builder.toString();
	}
	
	public BillingManager(BaseActivity activity) {
		this.activity = activity;
        String base64EncodedPublicKey = buildLicenseKey();
        
        // The reassembled string is handed to BillingHelper as its key. setupDone stays false
        // until the async setup reports success.
        helper = new BillingHelper(this.activity, base64EncodedPublicKey);
        setupDone = false;
	}
	
	/**
	 * After this, getHelper returns null.
	 */
	public void dispose() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	public BillingHelper getHelper() {
		return helper;
	}
	
	public void queryInventory() {
		List<String> moreSkus = new ArrayList<String>();
		moreSkus.add("license_full");
        helper.queryInventoryAsync(true, moreSkus, this);
	}
	
	/**
	 * Calls activity.onSetupFinished(true) directly if setup already succeeded. Otherwise it
	 * starts setup, and the callback reports the result.
	 */
	public void checkSetup() {
		if (!setupDone) {
			helper.startSetup(this);
		} else {
			activity.onSetupFinished(true);
		}
	}

	/**
	 * Callback from BillingHelper after purchase attempt
	 */
	@Override
	public void onPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			Log.d("IabManager", "Error purchasing: " + result);
        } else {
        	// Other product ids, or a payload that does not match, are ignored without notifying
        	// the activity.
        	if (purchase.getSku().equals("license_full")) {
        		// Verify developer payload
        		if (purchase.getDeveloperPayload().equals(payload)) {
        			// Full version purchased - notify activity to handle the update
                    Log.d("IabManager", "purchase order id: " + purchase.getOrderId());

                    activity.onLicensePurchased();
        		}
        	}
        }
	}

	/**
	 * Callback from BillingHelper after async setup
	 */
	@Override
	public void onSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			// oh noes, there was a problem.
			setupDone = false;
			Log.d("Ybilling", "Problem setting up In-app Billing: " + result);
		} else {
			setupDone = true;
		}
		
		// The activity hears the outcome of setup in both cases.
		activity.onSetupFinished(setupDone);
	}

	/**
	 * Callback from BillingHelper for async query of in-app items list
	 */
	@Override
	public void onInventoryReceived(IabResult result, Inventory inventory) {
		String price = null;
		boolean purchased = false;
		
		if (result.isFailure()) {
			Log.d("Ybilling", "Problem getting price: " + result);
		} else {
			SkuDetails detail = inventory.getSkuDetails("license_full");
			if (detail != null) {
			    price = detail.getPrice();
			}
			
			// Check to see if we have already bought the skus
			Purchase purchase = inventory.getPurchase("license_full");
			// Only a purchase with state 0 counts as owned. On a failed query, purchased stays
			// false and price stays null, and both are still reported.
			if ( (purchase != null) && (purchase.getPurchaseState() == 0) ) {
			    purchased = true;				
			}
		}

		activity.onLicenseChecked(purchased, price);
	}

	/**
	 * Kicks off purchase
	 */
	public boolean startPurchase() {
		// Before setup has succeeded, no payload is created and no flow is launched, and the false
		// return tells the caller.
		if (!setupDone) {
			return false;
		}
		
		// A fresh 20-character ASCII payload, which onPurchaseFinished compares with the payload
		// returned by the purchase.
		payload = RandomStringUtils.randomAscii(20);
		
		// Purchase full version 
        helper.launchPurchaseFlow(activity, "license_full", 10001, this, payload);
        
        return true;
	}
	
}
