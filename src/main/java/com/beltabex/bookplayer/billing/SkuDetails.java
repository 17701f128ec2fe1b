package com.beltabex.bookplayer.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails 
{
    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;
    
    /**
     * Throws JSONException when the text is not a JSON object; missing fields become empty strings
     * through optString rather than null.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException 
    {
        this.itemType = itemType;
        // The raw JSON is kept so toString can print exactly what was parsed.
        json = jsonSkuDetails;
        
        JSONObject o = new JSONObject(json);
        
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * Returns the product id.
     * @return The product id.
     */
    public String getProductId() 
    { 
    	return productId; 
    }

    /**
     * Returns the product's price.
     * @return The price, or in the case of a subscription, the periodic price.
     */
    public String getPrice() 
    { 
    	return price; 
    }

    @Override
    public String toString() 
    {
        return "SkuDetails:" + json;
    }
    
}
