/*
 * Binds to the Play Store billing service, then queries owned purchases and listings and runs
 * purchases through it once startSetup has reported success. mService is set by the connection and
 * cleared on disconnect, and while it is null queryInventory and launchFlow answer
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. checkBillingSupported records in
 * mSubscriptionsSupported whether subscriptions work, which decides whether queryInventory also
 * reads the subs type and whether a subscription purchase may start. A purchase spans two calls:
 * launchFlow stores the request code, item type and listener, and handleActivityResult matches the
 * activity result against them, verifies the signature and builds the Purchase.
 */
package com.tallabex.arcangel.util.billing;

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
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import timber.log.Timber;

/**
 * Talks to the Play Store's in-app billing service (version 3): binds to it, lists what the user
 * owns and what is for sale, and runs the purchase flow. Every purchase is checked against the
 * app's public key before it is handed on. Listeners are always called later, on the main looper.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Kept negative so they can be told apart from the store's own codes, which this class passes
     * through unchanged.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; queryInventory and
     * launchFlow check it before any remote call.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Stays false until checkBillingSupported finds in-app billing and then subscriptions
     * supported, so before setup completes no subs query or subscription purchase is attempted.
     */
    private boolean mSubscriptionsSupported = false;

    /** The purchase flow waiting for its activity result. */
    private int mRequestCode;
    /**
     * The Purchase built in handleActivityResult takes its item type from here, not from the
     * result intent.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the service binding does not hold on to an activity
        // passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to the store's billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // The support check runs before the listener hears of the connection, so
                // mSubscriptionsSupported is settled by the time setup is reported.
                final IabResult result = checkBillingSupported();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIabSetupFinished(result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("billing service disconnected");
                // Later queries and purchases then report the service as unavailable until a new
                // setup binds it again.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        // A false return and a SecurityException both mean no connection, so the unavailable
        // result is posted here instead of from onServiceConnected.
        try {
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        try {
            String packageName = mContext.getPackageName();
            // In-app support is required; when it fails, subscriptions are not checked and
            // mSubscriptionsSupported keeps its previous value.
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                    ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            logDebug("billing v3 supported, subscriptions supported: " + mSubscriptionsSupported);
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while setting up in-app billing.");
        }
    }

    /**
     * Reads the owned purchases (in-app items, and subscriptions where supported) and, when asked,
     * the listings of moreSkus. Only purchases whose signature checks out go into the Inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The queries run inside this posted runnable on the main looper, and the listener is
        // called from that same runnable.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                // A failed refresh hands over null rather than the partly filled Inventory.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        }
        List<String> itemTypes = new ArrayList<>();
        itemTypes.add(ITEM_TYPE_INAPP);
        if (mSubscriptionsSupported) {
            itemTypes.add(ITEM_TYPE_SUBS);
        }
        try {
            // In-app comes first, then subscriptions; the first non-OK code from either the
            // purchases or the details ends the loop and becomes the result, naming the type that
            // failed.
            for (String itemType : itemTypes) {
                int response = queryPurchases(inv, itemType);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inv, itemType, moreSkus);
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (" + itemType + ").");
                }
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE,
                    "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private int queryPurchases(Inventory inv, String itemType)
            throws RemoteException, JSONException {
        // Results come in pages: a null token asks for the first, and each non-empty
        // INAPP_CONTINUATION_TOKEN is sent back for the next, so a page with a token followed by
        // one without means two getPurchases calls.
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType,
                    continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The data and signature lists pair up by index, so a missing list or a length
            // mismatch rejects the whole response.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is logged and dropped, while the rest of the
                // page is still read.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } else {
                    Timber.w("purchase signature verification failed, purchase left out: "
                            + data.get(i));
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // Nothing to look up is a success with no listings added, and no remote call is made.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // ITEM_ID_LIST takes an ArrayList, so the caller's List is copied into one.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType,
                query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
        if (list == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            // Each listing is stored with the item type it was queried under.
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Both launchers share launchFlow and differ only in the item type, which decides the
     * subscription check and tags the resulting Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Asks the store for a buy intent and starts it for a result; the result comes back through
     * handleActivityResult with the same request code.
     */
    private void launchFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // The two checks below answer through deliverPurchase before any remote call and without
        // storing any flow state.
        if (mService == null) {
            deliverPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
            return;
        }
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            deliverPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    itemType, "");
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                deliverPurchase(listener, new IabResult(response, "Unable to buy item " + sku + "."),
                        null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
            if (pendingIntent == null) {
                deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "No buy intent for item " + sku + "."), null);
                return;
            }
            logDebug("launching buy intent for " + sku + ", request code " + requestCode);
            // Stored only once a buy intent exists and before it starts, so handleActivityResult
            // can match the result; a failed send clears the listener again below, so a stray
            // result is then ignored.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The zero flag mask and values leave the intent's flags unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            deliverPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            deliverPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the result of a buy intent started by a purchase flow. Returns false when the result
     * belongs to some other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Taking the listener and clearing it before any outcome means each flow is answered once;
        // a repeat result with the same code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in purchase result."), null);
            return true;
        }
        // The code is read here but only matters once the activity returned RESULT_OK; for example
        // RESULT_OK with RESPONSE_CODE 7 reports result 7 as a problem purchasing the item.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);

        // Checked in order: cancellation, then any other non-OK result code, then the store's
        // code, then missing data, then the signature; only a purchase that passes all of them and
        // parses is delivered.
        if (resultCode == Activity.RESULT_CANCELED) {
            deliverPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED,
                    "User cancelled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            deliverPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                    "Purchase data or signature missing from purchase result."), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            deliverPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
        } else {
            try {
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                deliverPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK,
                        "Success"), purchase);
            } catch (JSONException e) {
                // A purchase whose signature checks out but whose JSON cannot be parsed into a
                // Purchase is still reported as a bad response.
                deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener,
            final IabResult result, final Purchase purchase) {
        logDebug("purchase finished: " + result);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** The store leaves RESPONSE_CODE out when it is OK. */
    private static int getResponseCode(Bundle b) {
        // A missing bundle or key counts as OK, and any Number is narrowed to int (an Integer 7 or
        // a Long 7 both give 7); any other type gives IABHELPER_BAD_RESPONSE.
        Object code = b == null ? null : b.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Checks the store's SHA1withRSA signature over the purchase JSON with the app's public key
     * (base64 X.509). Anything that cannot be checked fails.
     */
    private boolean verifyPurchase(String signedData, String signatureBase64) {
        // A missing key, purchase JSON or signature fails at once instead of throwing later.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON exactly as the store sent them, so
            // the string must not be re-serialised before this point.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            Timber.e("signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Only messages sent through logDebug are gated by enableDebugLogging; the Timber.w and
        // Timber.e calls elsewhere are not.
        if (mDebugLog) {
            Timber.d("IabHelper: " + msg);
        }
    }
}
