/*
 * Handles Dropbox sign-in for one activity and builds the files client used for downloads.
 * startAuth must run first, because it opens the encrypted token store. It then builds a client
 * from a saved token, or launches the Dropbox OAuth flow, or, for a token saved without the second
 * flag, logs out and shows a warning dialog. After the OAuth flow returns, completeAuth fetches
 * the new token, saves it with the flag and builds the client. DropboxProvider uses the static
 * buildClient to make a client from a stored token.
 */
package com.beltabex.bookplayer.download.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.DbxRequestConfig;
import com.beltabex.bookplayer.activity.download.DropboxWarningDialog;
import com.beltabex.bookplayer.prefs.DecryptException;
import com.beltabex.bookplayer.prefs.EncryptedPreferences;

public class DropboxAuth {

    private static final String[] keyParts = {"APP_KEY_PART_3", "APP_KEY_PART_1", "APP_KEY_PART_4", "APP_KEY_PART_2"};
    /**
     * Each value is the slot for the piece at the same index, so the key is pieces[1], pieces[3],
     * pieces[0] and pieces[2] joined in that order.
     */
    private static final int[] keyOrder = {2, 0, 3, 1};

    // Reassembles the app key: piece i goes to position keyOrder[i].
    private static String unscramble(String[] pieces, int[] keyOrder) {
        String[] scrambled = new String[pieces.length];
        for (int i = 0; i < keyOrder.length; i++) {
            int to = keyOrder[i];
            scrambled[to] = pieces[i];
        }
        StringBuilder builder = new StringBuilder();
        for (String part : scrambled) {
            builder.append(part);
        }
        return builder.toString();
    }

    private static final String appKey = unscramble(keyParts, keyOrder);
    Activity activity;
    private EncryptedPreferences tokenStore;
    private String accessToken;
    /**
     * True from launching the OAuth flow until a token arrives or logout runs; completeAuth only
     * asks for a token while it is set.
     */
    private boolean authPending;
    private DbxUserFilesRequests client;

    public DropboxAuth(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the cached token when one exists or no flow is pending. If the flow produced no
     * token, authPending stays true so a later call tries again. Needs startAuth first, since
     * tokenStore is created there.
     */
    public String completeAuth() {
        if (accessToken == null && authPending) {
            accessToken = com.dropbox.core.android.Auth.getOAuth2Token();

            if (accessToken != null) {
                Log.i("DbAuth", "accessToken received");
                tokenStore.putString("dkfcbgerj2df", accessToken);
                tokenStore.putBoolean("erc3d4r", true);
                tokenStore.commit();
                createClient();
                authPending = false;
            } else {
                Log.e("DbAuthLog", "Error authenticating");
            }

        }

        return accessToken;
    }

    public void startAuth() throws DecryptException {
        SharedPreferences prefs = activity.getSharedPreferences("Dropbox", Context.MODE_PRIVATE);
        tokenStore = new EncryptedPreferences(activity, prefs, "PREFS_SECRET");
        accessToken = tokenStore.getString("dkfcbgerj2df",
                null);

        boolean migrated = tokenStore.getBoolean("erc3d4r",
                false);

        if (accessToken != null && !migrated) {
            logout();
            new DropboxWarningDialog().show(activity.getFragmentManager(), "dropboxApi2");
        } else if (accessToken == null) {
            com.dropbox.core.android.Auth.startOAuth2Authentication(activity, appKey);
            authPending = true;
        } else {
            createClient();
        }
    }

    private void createClient() {

        client = buildClient(activity, accessToken);

    }

    /**
     * The user agent is "SpokenWord/" plus the app's version name, or "SpokenWord/0" when the
     * package lookup throws.
     */
    public static DbxUserFilesRequests buildClient(Context context, String accessToken) {
        String userAgent;

        String versionName = "0";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        userAgent = "SpokenWord/" + versionName;


        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(userAgent)
                .withHttpRequestor(com.dropbox.core.http.StandardHttpRequestor.INSTANCE).build();
        return new com.dropbox.core.v2.DbxClientV2(requestConfig, accessToken).files();

    }

    /**
     * Clears the token in memory and in the store; the flag written by completeAuth is left in
     * place.
     */
    public void logout() {
        accessToken = null;
        client = null;
        authPending = false;
        tokenStore.remove("dkfcbgerj2df");
        tokenStore.commit();
    }

    /**
     * Null until a token has led to createClient, and null again after logout.
     */
    public DbxUserFilesRequests getClient() {
        return client;
    }
}
