package com.beltabex.bookplayer.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase, read from the store's signed purchase data.
 */
public class Purchase 
{
    String itemType;
    String orderId;
    String sku;
    int purchaseState;
    String developerPayload;

    /**
     * Throws JSONException when the text is not a JSON object; missing text fields become empty
     * strings and a missing purchase state 0 (purchased).
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException 
    {
        // Taken from the caller, not the JSON; BillingHelper always passes "inapp".
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // The store's productId field is kept as the SKU.
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() 
    { 
    	return itemType; 
    }

    public String getOrderId() 
    { 
    	return orderId; 
    }

    public String getSku() 
    { 
    	return sku; 
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() 
    { 
    	return purchaseState; 
    }

    public String getDeveloperPayload() 
    { 
    	return developerPayload; 
    }
}
