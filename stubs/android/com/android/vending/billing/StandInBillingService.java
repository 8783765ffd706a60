/*
 * Stand-in for the Play Store's in-app billing service, which no machine here has. It answers
 * unpaid: billing is supported, the store lists no products, the user owns nothing, and a buy
 * request is refused with ITEM_UNAVAILABLE, so no purchase ever completes.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean knownType = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && knownType ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
