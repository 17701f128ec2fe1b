/*
 * STAND-IN for the store's in-app billing service (Google Play In-app Billing v3), which can't be
 * had here. It answers as the store does for a user who has not paid: billing supported, the price
 * of "license_full", no purchases, and a purchase screen that ends with the user cancelling
 * (RESULT_CANCELED with RESPONSE_CODE 1). Only a test's own call to reportPurchase makes it report
 * a purchase, and the app still checks that purchase's signature against its public key.
 *
 * Nothing in src/main refers to this class and it is not in the manifest: a run registers it for
 * the bind intent as the device's store would be, e.g. under Robolectric:
 *   IBinder binder = Robolectric.buildService(StoreBillingService.class).create().get().onBind(null);
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       StoreBillingService.bindIntent(), new ComponentName("com.android.vending",
 *       StoreBillingService.class.getName()), binder);
 * and plays the store's purchase screen by handing its result to the activity that launched it:
 *   shadowOf(activity).internalCallDispatchActivityResult(null, 10001,
 *       StoreBillingService.purchaseScreenResultCode(), StoreBillingService.purchaseScreenResultData());
 */
package com.beltabex.bookplayer.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class StoreBillingService extends Service
{
    public static final String SKU = "license_full";
    public static final String PRICE = "$4.99";
    /** Action of the intent behind BUY_INTENT, which stands for the store's purchase screen. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static String purchaseData;
    private static String purchaseSignature;

    /**
     * For tests only: from now on the store reports this purchase (JSON with productId,
     * purchaseState, developerPayload, orderId...) signed with the given Base64 signature, in
     * getPurchases and as the purchase screen's result. Null, null goes back to unpaid.
     */
    public static synchronized void reportPurchase(String purchaseJson, String signature)
    {
        purchaseData = purchaseJson;
        purchaseSignature = signature;
    }

    /** The intent the app binds the store's billing service with. */
    public static Intent bindIntent()
    {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** The result code the store's purchase screen ends with. */
    public static synchronized int purchaseScreenResultCode()
    {
        return purchaseData != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The data the store's purchase screen ends with: user cancelled, or the reported purchase. */
    public static synchronized Intent purchaseScreenResultData()
    {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", purchaseData != null ? 0 : 1);
        if (purchaseData != null)
        {
            data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
            data.putExtra("INAPP_DATA_SIGNATURE", purchaseSignature);
        }
        return data;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            // A "subs" type gets 3 here, where the store answers 0 on a device that supports
            // subscriptions.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null && skus.contains(SKU))
            {
                details.add("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"" + PRICE
                        + "\",\"title\":\"Full license\",\"description\":\"Full version of the player\"}");
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            int code;
            synchronized (StoreBillingService.class)
            {
                // Item type and API version are ignored here, whereas the store checks both before
                // giving a purchase screen.
                code = !SKU.equals(sku) ? 4 : purchaseData != null ? 7 : 0;
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", code);
            if (code == 0)
            {
                Intent screen = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                        .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (StoreBillingService.class)
            {
                if (purchaseData != null && "inapp".equals(type))
                {
                    skus.add(SKU);
                    data.add(purchaseData);
                    signatures.add(purchaseSignature);
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
