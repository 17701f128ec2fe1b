/*
 * Process-wide singleton holding license and trial state. It is loaded once from
 * EncryptedPreferences, and save() writes every field back. expired is derived from installDate
 * and trialDays unless the app is licensed. scheduleVerification posts message 200 to the
 * PipelineThread handler no more than once while checkPending is set. InstallDateVerifier later
 * reports through onInstallDateReceived, which either stores the server date or retries an hour
 * later. Only updateExpired and save are synchronized.
 */
package com.beltabex.bookplayer.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.beltabex.bookplayer.activity.BaseActivity;
import com.beltabex.bookplayer.pipeline.PipelineThread;
import com.beltabex.bookplayer.prefs.DecryptException;
import com.beltabex.bookplayer.prefs.EncryptedPreferences;

import java.util.Date;

public class LicenseManager {
	
	private static String tag = "LicenseManager";
	public static boolean enabled = true;

	private boolean licensed;
	private boolean verified;
	private Date installDate;
	private final Date trialStart;
	
	public boolean checkPending;
	private final int launchCount;
	public int trialDays;
	public int gracePeriodDays;

	private final String androidId;
	
	private boolean purchased;
	private String purchaseToken;
	
	private EncryptedPreferences preferences;
	public boolean expired;

	static LicenseManager instance = null; 
	/**
	 * If construction throws DecryptException, the error is logged and null is returned. The next
	 * call tries again.
	 */
	public static LicenseManager getInstance(BaseActivity activity) {
		if (instance == null) {
			try {
				instance = new LicenseManager(activity);
			} catch (DecryptException e) {
				Log.e(tag, e.getLocalizedMessage());
			}
		}
		return instance;
	}
	
	ConnectivityManager connectivityManager;
	private LicenseManager(BaseActivity activity) throws DecryptException {
		connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Private preferences file named "l". Every field below is read from it under a fixed key.
        SharedPreferences prefs = activity.getSharedPreferences("l", Context.MODE_PRIVATE);
        
        // Setup quick obfuscation (not a secure encrypted key) for our prefs file.
        try {
            this.preferences = new EncryptedPreferences(activity, prefs, "irehkre;djf");
        } catch (DecryptException e) {
            Log.e("BookPlayer", "Obfuscated prefs error", e);
        }
        
        /*
         * Load license prefs into in-memory variables.
         * This helps us bundle our saving operation, which can potentially be a costly decryption operation.
         */
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.licensed = preferences.getBoolean("lfkgjheoisdfg", false);
        // When nothing is stored, the install date and trial start fall back to the current time
        // at load.
        this.installDate = new Date(preferences.getLong("fhgbvtdss", new Date().getTime()));
        this.verified = preferences.getBoolean("hgjhrwsectw", false);
        
        this.trialStart = new Date(preferences.getLong("kdfjeuhcdzgxds", new Date().getTime()));
        this.launchCount = preferences.getInt("cvsdf", 0);
        this.purchased = preferences.getBoolean("hgujhgkjvvuygguf", false);
        this.purchaseToken = preferences.getString("ihouguiuysg", "");
        this.trialDays = preferences.getInt("hfwq85ndiof21", 45);
        this.gracePeriodDays = preferences.getInt("ewdf54ts;i", 45);
	}
	
	boolean inProgress;
	public synchronized void updateExpired() {
		if (!inProgress) {
			// Uses long arithmetic: a 45-day trial is 45 × 86,400,000 = 3,888,000,000 ms, which
			// exceeds the int range. A licensed install never expires.
			this.expired = isLicensed() ? false : (System.currentTimeMillis() - installDate.getTime()) > (trialDays * 24L * 60L * 60L * 1000L);
		}
	}
	
	public int daysSinceInstall() {
		// Integer division truncates, so 36 hours since install gives 1.
		return (int) ((System.currentTimeMillis() - getInstallDate().getTime() ) / (24 * 60 * 60 * 1000l));
	}
	
	public int daysRemaining() {
		// Goes negative once the trial is over: 50 days into a 45-day trial gives -5.
		return (int) (trialDays - ((System.currentTimeMillis() - getInstallDate().getTime()) / (24 * 60 * 60 * 1000l)));
	}
    
    public String getAndroidId() {
		return androidId;
	}
    
    public Date getInstallDate() {
		return installDate;
	}

    public String getPurchaseToken() {
		return purchaseToken;
	}

    public boolean isNetworkConnected() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
    
    public boolean isVerified() {
		return verified;
	}
    
    public boolean isLicensed() {
		return licensed;
	}
    
    public boolean isPurchased() {
		return purchased;
	}
    
	void onInstallDateReceived(InstallDateVerifier.InstallDateResult result) {
		// Cleared first so that the retry below can pass the checkPending guard in
		// scheduleVerification.
		checkPending = false;
		if (result != null && result.date != null) {
			installDate = result.date;
			verified = true;
			save();
		} else {
			// A missing result or missing date schedules another attempt in 3,600,000 ms, which is
			// one hour.
			scheduleVerification(1000l * 60 * 60);
		}

		updateExpired();
	}
    
    /**
     * Writes all persisted fields together and then commits once. Setters do not save by
     * themselves, except setLicensed(true).
     */
    public synchronized void save() {
        // Save the state.
        preferences.putBoolean("lfkgjheoisdfg", licensed);
        preferences.putLong("fhgbvtdss", installDate.getTime());
        preferences.putBoolean("hgjhrwsectw", verified);

        preferences.putLong("kdfjeuhcdzgxds", trialStart.getTime());
        preferences.putInt("cvsdf", launchCount);
        preferences.putBoolean("hgujhgkjvvuygguf", purchased);
        preferences.putString("ihouguiuysg", purchaseToken);
        preferences.putInt("hfwq85ndiof21", trialDays);
        preferences.putInt("ewdf54ts;i", gracePeriodDays);

        preferences.commit();
    }
    
    public void setPurchaseToken(String token) {
		this.purchaseToken = token;
	}
    
    public void setLicensed(boolean licensed) {
		this.licensed = licensed;
		// Only a true value is persisted immediately. A false value stays in memory until the next
		// save.
		if (licensed) {
			expired = false;
			save();
		}
	}

    public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public void requestVerificationNow() {
		if (!licensed) {
			scheduleVerification(0);
		}
	}

	public void scheduleVerification(long delay) {
		updateExpired();
		// Skips the check when already expired, licensed or verified, or when a check is pending.
		if (!expired && !licensed && !verified && !checkPending) {
			// Set before posting, so repeated calls queue only one message until
			// onInstallDateReceived clears it.
			checkPending = true;
			
	        PipelineThread pipelineThread = PipelineThread.getInstance();
            Handler handler = pipelineThread.getHandler();
            
    		// Schedule check in <delay> ms 
            handler.sendMessageDelayed(handler.obtainMessage(200), delay);
		}
	}
	
}
