/*
 * Process-wide cache of user settings stored in the "aBP" shared preferences file. The constructor
 * reads every key into a public field with its default, and callers change the fields directly and
 * call save() to write them all back. Both loading and saving also copy the two crash-report flags
 * into ACRA's own preferences.
 */
package com.beltabex.bookplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.acra.ACRA;

public class AppPreferences
{
	/**
	 * Backing store for the fields; each key must match between the constructor and save().
	 */
	private final SharedPreferences prefs;

	public boolean multiFolderBooks;
	public boolean excludeShortBooks;
	public boolean excludeTooManyFolders;
	public boolean smartNameSorting;
	public boolean tagSorting;
	public boolean mediaButtons;
	public int deltaRewindSec;
	public int deltaFFSec;
	public int jumpedFromTimeoutSec;
	public int bookmarkDeltaSec;
	public int watermarkDeltaSec;
	public int resumeDeltaSec;
	public boolean enableACRA;
	public boolean enableACRADeviceId;
	public boolean enableRateDialog;
	public int dayRateDialogShown;
	public String previousVersionName;
	public boolean mobileBookDownload;
	public boolean showWifiDownloadWarning;
	public String fileBrowserDirectory;
	public boolean playTimerSound;
	public String dropboxBrowserDirectory;

	/**
	 * Created on the first getInstance call that passes a non-null context.
	 */
	static AppPreferences instance;

	/**
	 * A null context never creates the instance, so getInstance(null) returns null until some
	 * caller has passed a context.
	 */
	public static AppPreferences getInstance(Context context)
	{
		if (instance == null && context != null)
		{
			instance = new AppPreferences(context);
		}
		return instance;
	}

	/**
	 * Reads each setting and falls back to the listed default when the key is absent, so a fresh
	 * install starts with those defaults.
	 */
	private AppPreferences(Context context)
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		this.prefs = context.getSharedPreferences("aBP", Context.MODE_PRIVATE);
		this.multiFolderBooks            = prefs.getBoolean("multiFolderBooks", false);
		this.excludeShortBooks           = prefs.getBoolean("excludeShortBooks", true);
		this.excludeTooManyFolders       = prefs.getBoolean("excludeTooManyFolders", true);
		this.smartNameSorting            = prefs.getBoolean("smartNameSorting", true);
		this.tagSorting                  = prefs.getBoolean("tagSorting", false);
		this.mediaButtons                = prefs.getBoolean("mediaButtons", true);
		this.deltaRewindSec              = prefs.getInt(    "deltaRewindSec", 15);
		this.deltaFFSec                  = prefs.getInt(    "deltaFFSec", 15);
		this.jumpedFromTimeoutSec        = prefs.getInt(    "jumpedFromTimeoutSec", 10);
		this.bookmarkDeltaSec            = prefs.getInt(    "bookmarkDeltaSec", 2);
		this.watermarkDeltaSec           = prefs.getInt(    "watermarkDeltaSec", 2);
		this.resumeDeltaSec              = prefs.getInt(    "resumeDeltaSec", 2);
		this.enableACRA					 = prefs.getBoolean("enableACRA", true);
		this.enableACRADeviceId			 = prefs.getBoolean("enableACRADeviceId", false);
		this.enableRateDialog			 = prefs.getBoolean("enableRateDialog", true);
		this.dayRateDialogShown			 = prefs.getInt(    "dayRateDialogShown", -1);
		// Applied while loading as well, so ACRA's flags follow the stored values from the first
		// load on.
		applyAcraSettings(enableACRA, enableACRADeviceId);

		this.previousVersionName         = prefs.getString( "previousVersionName", "0");
		this.mobileBookDownload			 = prefs.getBoolean("mobileBookDownload", false);
		this.showWifiDownloadWarning	 = prefs.getBoolean("showWifiDownloadWarning", true);
		this.fileBrowserDirectory        = prefs.getString( "fileBrowserDirectory", "/");
		this.playTimerSound				 = prefs.getBoolean("playTimerSound", true);
		this.dropboxBrowserDirectory     = prefs.getString( "dropboxBrowserDirectory", "/");
	}

	/**
	 * Writes every field back through one editor; commit() writes synchronously on the calling
	 * thread.
	 */
	public void save()
	{
		Editor edit = prefs.edit();
		edit.putBoolean("multiFolderBooks", this.multiFolderBooks);
		edit.putBoolean("excludeShortBooks", this.excludeShortBooks);
		edit.putBoolean("excludeTooManyFolders", this.excludeTooManyFolders);
		edit.putBoolean("smartNameSorting", this.smartNameSorting);
		edit.putBoolean("tagSorting", this.tagSorting);
		edit.putBoolean("mediaButtons", this.mediaButtons);
		edit.putInt("deltaRewindSec", this.deltaRewindSec);
		edit.putInt("deltaFFSec", this.deltaFFSec);
		edit.putInt("jumpedFromTimeoutSec", this.jumpedFromTimeoutSec);
		edit.putInt("bookmarkDeltaSec", this.bookmarkDeltaSec);
		edit.putInt("watermarkDeltaSec", this.watermarkDeltaSec);
		edit.putInt("resumeDeltaSec", this.resumeDeltaSec);
		edit.putBoolean("enableACRA", this.enableACRA);
		edit.putBoolean("enableACRADeviceId", this.enableACRADeviceId);
		edit.putBoolean("enableRateDialog", this.enableRateDialog);
		edit.putInt("dayRateDialogShown", this.dayRateDialogShown);
		edit.putString("previousVersionName", this.previousVersionName);
		edit.putBoolean("mobileBookDownload", this.mobileBookDownload);
		edit.putBoolean("showWifiDownloadWarning", this.showWifiDownloadWarning);
		edit.putString("fileBrowserDirectory", this.fileBrowserDirectory);
		edit.putBoolean("playTimerSound", this.playTimerSound);
		edit.putString("dropboxBrowserDirectory", this.dropboxBrowserDirectory);
		edit.commit();
		// Changes to the two crash-report fields reach ACRA only when save() runs.
		applyAcraSettings(this.enableACRA, this.enableACRADeviceId);
	}

	/**
	 * Mirrors the two flags into ACRA's shared preferences under its own keys and commits them at
	 * once.
	 */
	private void applyAcraSettings(boolean enableAcra, boolean enableDeviceId)
	{
		SharedPreferences acraPrefs = ACRA.getACRASharedPreferences();
		Editor acraEdit = acraPrefs.edit();
		acraEdit.putBoolean("acra.deviceid.enable", enableDeviceId);
		acraEdit.putBoolean("acra.enable", enableAcra);
		acraEdit.commit();
	}
}
