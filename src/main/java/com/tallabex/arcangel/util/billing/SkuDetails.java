/*
 * Parses one store listing entry from JSON into its product id, type, price, title and
 * description, and keeps the item type the caller passes alongside. Because optString is used, a
 * missing key comes out as an empty string rather than an exception.
 */
package com.tallabex.arcangel.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store listing, read from one entry of the store's DETAILS_LIST. */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
