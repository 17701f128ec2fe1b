/*
 * Methods callable from JavaScript in a WebView that open a chooser for either a support email or
 * a plain-text share, with subject, recipient and text taken from string resources.
 */
package com.beltabex.bookplayer.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import com.beltabex.bookplayer.R;

public class EmailIntentBridge
{
    Activity activity;
    Resources resources;

    public EmailIntentBridge(Activity activity)
    {
        this.activity = activity;
        this.resources = activity.getResources();
    }

    @JavascriptInterface
    public void sendEmailToDeveloper()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.help_support_email_subject));
        // EXTRA_EMAIL takes an array of addresses, here holding a single one.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {resources.getString(R.string.help_support_email_to)});
        // The message/rfc822 type narrows the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.email_client_prompt)));
    }

    @JavascriptInterface
    public void sendEmailToFriend()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.help_friend_email_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.help_friend_email_text));
        // text/plain lets any app that accepts shared text appear in the chooser.
        shareIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share_client_prompt)));
    }
}
