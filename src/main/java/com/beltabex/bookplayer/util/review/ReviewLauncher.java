package com.beltabex.bookplayer.util.review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Opens the application's page in the store app so the user can rate it; without a store app the
 * page opens in the browser.
 */
public class ReviewLauncher
{
    Activity activity;

    public ReviewLauncher(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * This makes the method callable from the help page's JavaScript, where it is registered as
     * "GooglePlayAO".
     */
    @JavascriptInterface
    public void openApplicationReviewPage()
    {
        String packageName = activity.getPackageName();
        try
        {
            // The market: scheme opens the store app. Starting it throws when no installed app
            // handles that scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e)
        {
            // Fallback to the same page over https in a browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
