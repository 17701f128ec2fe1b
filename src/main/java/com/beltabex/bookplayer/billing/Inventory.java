package com.beltabex.bookplayer.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory 
{
	/**
	 * Keyed by product id, so adding details for the same SKU twice replaces the earlier entry.
	 */
	Map<String, SkuDetails> skuDetailsMap = new HashMap<String,SkuDetails>();
    /**
     * Keyed by SKU; a second purchase of the same SKU replaces the first, so at most one purchase
     * is kept per SKU.
     */
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();	
    
    Inventory()
    {
    }
    
	/**
	 * Returns the listing details for an in-app product.
	 * @param sku The SKU of the item in question.
	 * @return The listing details for the requested SKU, or null if there is no such SKU in the inventory.
	 */
    public SkuDetails getSkuDetails(String sku) 
    {
        return skuDetailsMap.get(sku);
    }

    
    /**
     * Returns the purchase details for a given product.
     * @param sku The SKU of the item in question.
     * @return The purchase record.
     */
    public Purchase getPurchase(String sku) 
    {
        // Returns null when no purchase for the SKU has been added.
        return purchaseMap.get(sku);
    }
    
	
	/** Adds a SKU details to the inventory. */
	void addSkuDetails(SkuDetails d) 
	{ 
    	skuDetailsMap.put(d.getProductId(), d); 
	}
    
    /** Adds a purchase to the inventory. */
    void addPurchase(Purchase p) 
    { 
    	purchaseMap.put(p.getSku(), p); 
	}
	
	/**
	 * Returns the SKUs of stored purchases whose item type equals the given type, in no fixed
	 * order; the list is empty when none match.
	 */
	List<String> getPurchaseSkusOfType(String itemType) 
	{
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchaseMap.values()) 
        {
            // Throws if a stored purchase has a null item type, because equals is called on it.
            if (p.getItemType().equals(itemType)) 
            {
                result.add(p.getSku());
            }
        }
        
        return result;
    }
    
}
