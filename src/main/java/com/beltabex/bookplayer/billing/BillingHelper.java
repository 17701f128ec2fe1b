/*
 * Wraps the store's bound billing service for managed items. startSetup must run first: only when
 * the service answers isBillingSupported with 0 is the volatile service field set, and
 * queryInventoryAsync and launchPurchaseFlow read that field and answer 3 while it is null.
 * Inventory queries run on a new thread that fills an Inventory with verified purchases and then
 * SKU details. A purchase is split in two: launchPurchaseFlow stores the request code and
 * listener, and handleActivityResult consumes them. Every result goes through post, which drops
 * callbacks once disposed is set.
 */
package com.beltabex.bookplayer.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3) for managed items: setup, inventory
 * query and purchase flow. Every purchase must carry a valid SHA1withRSA signature made with the
 * key matching the given Base64 public key. Listeners are called on the main thread, and never
 * after dispose().
 */
public class BillingHelper
{
    /**
     * Receives the outcome of startSetup: 0 when in-app billing is supported, otherwise a store or
     * helper code.
     */
    public interface SetupListener
    {
        void onSetupFinished(IabResult result);
    }

    /**
     * Receives the outcome of queryInventoryAsync; the inventory is passed even on error and may
     * then hold only the purchases read before the failure.
     */
    public interface InventoryListener
    {
        void onInventoryReceived(IabResult result, Inventory inventory);
    }

    /**
     * Receives the outcome of a purchase flow; purchase is non-null exactly when the result code
     * is 0.
     */
    public interface PurchaseListener
    {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final String TAG = "BillingHelper";
    private static final String ITEM_TYPE = "inapp";
    private static final int API_VERSION = 3;

    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so results from the binder callback and from the worker thread
     * alike reach listeners on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    /**
     * Volatile because the inventory worker thread reads it while the main thread may clear it on
     * disconnect or dispose; null means not usable.
     */
    private volatile IInAppBillingService service;
    /**
     * Written by dispose and read by post's runnable when it runs, so callbacks already queued
     * before dispose are dropped too.
     */
    private volatile boolean disposed;
    /**
     * Together with purchaseListener identifies the single pending purchase flow; a later launch
     * replaces or clears them.
     */
    private int requestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey)
    {
        // Binding, unbinding and package-name lookups all use the application context rather than
        // the one passed in.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /** Binds the store's billing service and reports whether it supports in-app items. */
    public void startSetup(final SetupListener listener)
    {
        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                // The default of 3 (billing unavailable) covers a binder that cannot be turned
                // into the service interface.
                int response = 3;
                try
                {
                    if (s != null)
                    {
                        response = s.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    }
                }
                catch (RemoteException e)
                {
                    // -1001 is this helper's remote-exception code, as getResponseDesc lists.
                    response = -1001;
                }
                // Only a service that supports in-app items is kept; otherwise the other calls
                // keep answering 3.
                service = response == 0 ? s : null;
                reportSetup(listener, new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // After a disconnect every call answers 3 until onServiceConnected runs again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the store's package makes the bind go to that app only.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            // Cleared so dispose does not try to unbind a connection that was never bound.
            connection = null;
            reportSetup(listener, new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /** Reads the owned items and, if asked, the details of the given SKUs on a worker thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Created before the calls so the listener always gets an inventory, filled as far
                // as the queries got.
                final Inventory inventory = new Inventory();
                int response;
                try
                {
                    response = queryPurchases(inventory);
                    // SKU details are fetched only when owned items were read successfully and
                    // there is at least one SKU to ask about.
                    if (response == 0 && querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
                    {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                }
                catch (RemoteException e)
                {
                    response = -1001;
                }
                catch (JSONException e)
                {
                    // -1002 marks purchase or SKU data that is not valid JSON.
                    response = -1002;
                }
                final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                // The listener runs on the main thread, not on this worker thread.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onInventoryReceived(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen for the SKU. Its result must be passed to
     * handleActivityResult, which reports the purchase to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload)
    {
        // Read once, so a disconnect on another thread cannot turn it null between the check and
        // the call.
        IInAppBillingService s = service;
        int response = 3;
        try
        {
            if (s != null)
            {
                Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
                // Example: a store answer of 7 (item already owned) skips the launch and is
                // reported to the listener unchanged.
                response = responseOf(buy);
                PendingIntent pendingIntent = response == 0 ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
                if (pendingIntent != null)
                {
                    // Stored only once the screen is about to open, so handleActivityResult claims
                    // just this flow.
                    this.requestCode = requestCode;
                    this.purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // A 0 answer without a buy intent is treated as a bad response.
                response = response == 0 ? -1002 : response;
            }
        }
        catch (RemoteException e)
        {
            response = -1001;
        }
        catch (IntentSender.SendIntentException e)
        {
            response = -1004;
        }
        // A failed launch also forgets any earlier pending flow, whose result handleActivityResult
        // will then not claim.
        purchaseListener = null;
        reportPurchase(listener, new IabResult(response, "Unable to buy item " + sku), null);
    }

    /**
     * Handles the purchase screen's result; returns false if it is not the result of the pending
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        PurchaseListener listener = purchaseListener;
        // Results with another request code, or arriving when no flow is pending or after dispose,
        // are left to the caller.
        if (requestCode != this.requestCode || listener == null)
        {
            return false;
        }
        // Cleared before reporting so the same result cannot be handled twice.
        purchaseListener = null;

        // Without data the store code is taken as 0, so the result code alone decides: canceled
        // becomes -1005 and OK becomes -1002.
        int response = data == null ? 0 : responseOf(data.getExtras());
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED)
        {
            // A cancel keeps the store's own code when it gave one, such as 1 (user canceled);
            // otherwise it is -1005.
            response = response == 0 ? -1005 : response;
        }
        else if (resultCode != Activity.RESULT_OK)
        {
            // Any result code besides OK and canceled is reported as -1006.
            response = -1006;
        }
        else if (data == null)
        {
            response = -1002;
        }
        else if (response == 0)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try
            {
                // The purchase is accepted only when its JSON is signed with our key; a bad
                // signature gives -1003.
                if (verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
                {
                    purchase = new Purchase(ITEM_TYPE, purchaseData);
                }
                else
                {
                    response = -1003;
                }
            }
            catch (JSONException e)
            {
                response = -1002;
            }
        }
        reportPurchase(listener, new IabResult(response, response == 0 ? "Success" : "Purchase not completed."), purchase);
        return true;
    }

    /** Unbinds the service; no listener is called afterwards. */
    public void dispose()
    {
        disposed = true;
        purchaseListener = null;
        if (connection != null)
        {
            // Unbinding happens only if startSetup's bind succeeded.
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    /** Describes a store response code (0..8) or one of this helper's own codes (-1001..-1006). */
    public static String getResponseDesc(int code)
    {
        // Indexed by store code, from 0 (OK) to 8 (item not owned).
        String[] store = {"OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
                "Developer error", "Error", "Item already owned", "Item not owned"};
        String[] helper = {"Remote exception", "Bad response received", "Purchase signature verification failed",
                "Send intent failed", "User cancelled", "Unknown purchase response"};
        if (code >= 0 && code < store.length)
        {
            return code + ":" + store[code];
        }
        // Helper codes run downward from -1001; for example -1003 maps to index -1001 - (-1003) =
        // 2, signature verification failed.
        if (code <= -1001 && code > -1001 - helper.length)
        {
            return code + ":" + helper[-1001 - code];
        }
        return code + ":Unknown response";
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        // Null asks for the first page; each answer may carry a token for the next one.
        String continueToken = null;
        do
        {
            // Re-read for every page, so a disconnect between pages ends the query with 3.
            IInAppBillingService s = service;
            if (s == null)
            {
                return 3;
            }
            Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continueToken);
            int response = responseOf(owned);
            if (response != 0)
            {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists must pair up one to one, otherwise the whole answer is
            // rejected as -1002.
            if (data == null || signatures == null || data.size() != signatures.size())
            {
                return -1002;
            }
            for (int i = 0; i < data.size(); i++)
            {
                // A purchase with a bad signature is logged and left out; the rest of the page
                // still counts.
                if (verify(data.get(i), signatures.get(i)))
                {
                    inventory.addPurchase(new Purchase(ITEM_TYPE, data.get(i)));
                }
                else
                {
                    Log.w(TAG, "Purchase signature verification failed, purchase ignored: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continueToken != null && continueToken.length() > 0);
        return 0;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException
    {
        IInAppBillingService s = service;
        if (s == null)
        {
            return 3;
        }
        Bundle query = new Bundle();
        // The SKUs are copied into the ArrayList type that the bundle needs.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
        int response = responseOf(details);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (response == 0 && list == null)
        {
            return -1002;
        }
        // The response test in the loop condition keeps a null list from being read when the store
        // answered with an error.
        for (int i = 0; response == 0 && i < list.size(); i++)
        {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE, list.get(i)));
        }
        return response;
    }

    /** The store sends RESPONSE_CODE as an Integer or a Long; a missing one means OK. */
    private static int responseOf(Bundle bundle)
    {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Example: Long 0 gives 0, Integer 6 gives 6, and a value of any other type gives -1002.
        return code == null ? 0 : code instanceof Number ? ((Number) code).intValue() : -1002;
    }

    /** True only if the signature is a valid SHA1withRSA signature of the data under our key. */
    private boolean verify(String signedData, String signature)
    {
        try
        {
            // The key is parsed again on every call, as X.509 public key bytes decoded from
            // Base64.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The purchase text is verified as its UTF-8 bytes.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.w(TAG, "Cannot verify purchase signature: " + e);
            return false;
        }
    }

    private void reportSetup(final SetupListener listener, final IabResult result)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSetupFinished(result);
            }
        });
    }

    private void reportPurchase(final PurchaseListener listener, final IabResult result, final Purchase purchase)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Every listener call goes through here; the disposed check runs on the main thread at
     * delivery time, not when posting.
     */
    private void post(final Runnable callback)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!disposed)
                {
                    callback.run();
                }
            }
        });
    }
}
