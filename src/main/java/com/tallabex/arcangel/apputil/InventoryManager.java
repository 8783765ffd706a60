/*
 * Tracks in-app purchases through IabHelper and reports results on the default EventBus as sticky
 * messages. The constructor loads the cached inventory from mState, chooses live or test SKUs,
 * loads the accepted and legacy SKU sets and starts asynchronous billing setup. Once setup
 * succeeds it queries purchases and prices, stores the new inventory in mState and posts an
 * InventoryMessage. Purchase calls check the cached inventory first and launch a billing flow only
 * when no accepted SKU is owned; the result arrives through handleActivityResult, which the
 * hosting activity must forward, and is posted as a PurchaseMessage.
 */
package com.tallabex.arcangel.apputil;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.R;
import com.tallabex.arcangel.arcangelapi.Model;
import com.tallabex.arcangel.util.billing.IabHelper;
import com.tallabex.arcangel.util.billing.IabResult;
import com.tallabex.arcangel.util.billing.Inventory;
import com.tallabex.arcangel.util.billing.Purchase;
import com.tallabex.arcangel.util.billing.SkuDetails;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import timber.log.Timber;

public class InventoryManager {
	private EventBus mBus;
	private ArcAngel mApp;
	private boolean mPurchaseHelperReady = false;
	private IabHelper mPurchaseHelper;

	private String mBasicSku = "";
	private String mProSku = "";

	/**
	 * Becomes true after the first successful inventory query and never resets; carried in every
	 * InventoryMessage.
	 */
	private boolean mUpdatedSinceStart = false;
	private Set<String> mLegacySkus;

	/**
	 * Sticky event: mUpdated is true only when this query succeeded, mChanged when mState reported
	 * that the stored purchases differ, and mInventory is the current inventory, which is the
	 * cached one after a failed query.
	 */
	public static class InventoryMessage {
		public boolean mUpdatedSinceStart = false;
		public boolean mUpdated = false;
		public boolean mChanged = false;
		public Inventory mInventory;

		public InventoryMessage(Inventory inv, boolean didUpdate, boolean didChange, boolean updatedSinceStart) {
			mUpdated = didUpdate;
			mChanged = didChange;
			mUpdatedSinceStart = updatedSinceStart;
			mInventory = inv;
		}
	}

	/**
	 * Built by chaining setters; setFailed clears the success and product flags but leaves
	 * mMessage and mUserCancelled untouched.
	 */
	public class PurchaseMessage {
		public boolean mSuccess = false;
		public boolean mBasicPurchase = false;
		public boolean mProPurchase = false;
		public String mMessage = "";
		public boolean mUserCancelled = false;

		public PurchaseMessage setSucceeded() {
			mSuccess = true;
			return (this);
		}

		public PurchaseMessage setUserCancelled() {
			mUserCancelled = true;
			return (this);
		}

		public PurchaseMessage setFailed() {
			mProPurchase = false;
			mBasicPurchase = false;
			mSuccess = false;
			return (this);
		}

		public PurchaseMessage setBasic() {
			mBasicPurchase = true;
			return (this);
		}

		public PurchaseMessage setPro() {
			mProPurchase = true;
			return (this);
		}

		public PurchaseMessage setMessage(String message) {
			mMessage = message;
			return (this);
		}
	}

	IabHelper.QueryInventoryFinishedListener inventoryQueryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Timber.d("inventory query finished");

			boolean didUpdate = false;
			boolean didChange = false;
			// On failure nothing is stored, yet the message still goes out with didUpdate false
			// and the previous inventory.
			if (result.isFailure()) {
				// failure
				Timber.e("inventory query fail: " + result.getMessage());
			}
			else {
				// success
				mInventory = inv;
				mUpdatedSinceStart = true;
				mInventory.log();
				// mState persists the new inventory and returns whether it changed.
				didChange = mApp.mState.setPurchases(inv);
				didUpdate = true;
			}

			// Posted sticky so subscribers that register later still receive the latest result.
			mBus.postSticky(new InventoryMessage(mInventory, didUpdate, didChange, mUpdatedSinceStart));
		}
	};

	private Set<String> mAcceptedBasicSkus;

	private Set<String> mAcceptedProSkus;

	private Inventory mInventory;

	/**
	 * Request codes passed to the billing flows; IabHelper uses them to match results delivered
	 * through handleActivityResult.
	 */
	private final int BASIC_REQUEST = 1000;

	private final int PRO_REQUEST = 1001;


	public static final int DATA_TYPE_SUBS = 0;
	public static final int DATA_TYPE_IAP = 1;

	public InventoryManager(ArcAngel app) {
		mApp = app;

		mBus = EventBus.getDefault();

		// The cached inventory is used until the first query finishes, so purchase checks and
		// prices work before setup completes but may be stale.
		mInventory = mApp.mState.getPurchases();
		Timber.d("Inventory loaded from mState");
		mInventory.log();
		// Test mode swaps only the SKUs offered for sale; the accepted and legacy SKU sets below
		// come from the same resources either way.
		if (!mApp.mState.getTestPurchaseStatus()) {
			// live
			mBasicSku = mApp.getString(R.string.sku_current_basic);
			mProSku = mApp.getString(R.string.sku_current_pro);
		}
		else
			// test
		{
			mBasicSku = mApp.getString(R.string.sku_current_basic_test);
			mProSku = mApp.getString(R.string.sku_current_pro_test);
		}

		// load sku arrays
		String[] basic = mApp.getResources().getStringArray(R.array.skus_acceptible_basic);
		mAcceptedBasicSkus = new HashSet<String>(Arrays.asList(basic));
		String[] pro = mApp.getResources().getStringArray(R.array.skus_acceptible_pro);
		mAcceptedProSkus = new HashSet<String>(Arrays.asList(pro));
		String[] legacy = mApp.getResources().getStringArray(R.array.skus_legacy_subscription);
		mLegacySkus = new HashSet<String>(Arrays.asList(legacy));

		String asdf1 = mApp.getString(R.string.asdf1);
		String asdf2 = mApp.getString(R.string.asdf2);
		String asdf3 = mApp.getString(R.string.asdf3);
		// The three resource strings are joined in order and passed to the helper as its key
		// string.
		mPurchaseHelper = new IabHelper(mApp, asdf1 + asdf2 + asdf3);
		mPurchaseHelper.enableDebugLogging(true);

		mPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Timber.d("IAB setup callback");
				if (!result.isSuccess()) {
					// setup failed. nothing should happen when purchases is called
					Timber.e("IAB setup failed: " + result);
					return;
				}

				// Guards against the helper field being null by the time the callback runs.
				if (mPurchaseHelper == null) {
					Timber.e("IAB helper GC-ed");
					return;
				}
				Timber.d("IAB setup successful. Getting Inventory");
				mPurchaseHelperReady = true;

				queryPurchasesAndInventory();
			}
		});
	}

	public void queryPurchasesAndInventory() {
		// Does nothing until setup has succeeded; an IllegalStateException from the helper is only
		// logged.
		if (!mPurchaseHelperReady) {return;}
		try {
			// Requests details for the two SKUs currently offered, so getBasicPrice and
			// getProPrice can read them from the resulting inventory.
			List<String> querySkuList = getInventoryForSaleQuery();
			mPurchaseHelper.queryInventoryAsync(true, querySkuList, inventoryQueryListener);
		}
		catch (IllegalStateException e) {
			Timber.e("caught error in queryPurchasesAndInventory(): " + e.getMessage());
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the activity's onActivityResult for the purchase listener to fire;
		// returns whether the helper consumed the result.
		return mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private List<String> getInventoryForSaleQuery() {
		List<String> querySkuList = new ArrayList<String>();
		querySkuList.add(mBasicSku);
		querySkuList.add(mProSku);
		return (querySkuList);
	}


	IabHelper.OnIabPurchaseFinishedListener onPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Timber.i("purchase finished with result: " + result.getMessage());
			PurchaseMessage message;
			if (result.isFailure()) {
				message = new PurchaseMessage().setFailed().setMessage(result.getMessage());
				// A -1005 response is reported with mUserCancelled set in addition to the failure
				// flags.
				if (result.getResponse() == -1005) {
					message = message.setUserCancelled();
				}
			}
			else
			{
				Timber.d("for purchase: " + purchase.getSku());
				// Any purchased SKU other than mBasicSku is reported as pro.
				if (purchase.getSku().equals(mBasicSku)) {
					message = new PurchaseMessage().setSucceeded().setBasic();
				}
				else
				{
					message = new PurchaseMessage().setSucceeded().setPro();
				}
			}

			mBus.postSticky(message);
		}
	};

	public void purchaseBasic(Activity activity) {
		String toastMessage;
		Timber.d("initiating basic purchase");
		// Ownership is checked against the cached inventory using the whole accepted basic set, so
		// any accepted SKU blocks a new purchase; the toast wording depends on whether a legacy
		// SKU is owned.
		if (mInventory.hasPurchase(mAcceptedBasicSkus)) {
			if (purchasedLegacy()) {
				Timber.d("already purchased basic via legacy");
				toastMessage = mApp.getString(R.string.purchase_has_legacy_basic_toast);
			}
			else
			{
				Timber.d("already purchased basic");
				toastMessage = mApp.getString(R.string.purchase_has_basic_already);
			}
			Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
		}
		else {
			// Launched as a one-time purchase; purchasePro uses the subscription flow instead.
			mPurchaseHelper.launchPurchaseFlow(activity, mBasicSku, BASIC_REQUEST, onPurchaseListener);
		}
	}

	public void purchasePro(Activity activity) {
		String toastMessage;
		Timber.d("initiating basic purchase");
		if (mInventory.hasPurchase(mAcceptedProSkus)) {
			if (purchasedLegacy()) {
				Timber.d("already purchased pro via legacy");
				toastMessage = mApp.getString(R.string.purchase_has_legacy_pro_toast);
			}
			else
			{
				Timber.d("already purchased pro");
				toastMessage = mApp.getString(R.string.purchase_has_pro_already);
			}
			Toast.makeText(activity.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
		}
		else {
			mPurchaseHelper.launchSubscriptionPurchaseFlow(activity, mProSku, PRO_REQUEST, onPurchaseListener);
		}
	}

	/**
	 * Returns null when the inventory holds no details for the SKU, as before the first successful
	 * query.
	 */
	public String getProPrice() {
		SkuDetails sd = mInventory.getSkuDetails(mProSku);
		return (sd == null ? null : sd.getPrice());
	}

	public String getBasicPrice() {
		SkuDetails sd = mInventory.getSkuDetails(mBasicSku);
		return (sd == null ? null : sd.getPrice());
	}

	public boolean purchased() {
		return (purchasedBasic() || purchasedPro());
	}

	public boolean purchasedBasic() {
		return (mInventory.hasPurchase(mAcceptedBasicSkus));
	}

	public boolean purchasedPro() {
		return (mInventory.hasPurchase(mAcceptedProSkus));
	}

	public boolean purchasedLegacy() {
		return (mInventory.hasPurchase(mLegacySkus));
	}

	/**
	 * Each string is Gson JSON of a PurchaseContainer; the result is every purchase in the current
	 * inventory that is not in the parsed set. If rebuilding a Purchase throws JSONException, all
	 * current purchases are returned instead, so callers get too many rather than too few.
	 */
	ArrayList<Purchase> findMissingPurchases(ArrayList<String> purchases) {
		ArrayList<Purchase> rtn;
		try {

			Inventory purchaseInv = new Inventory();
			for (String ps : purchases) {
				purchaseInv.addPurchase(mApp.mGson.fromJson(ps, PurchaseContainer.class).toPurchase());
			}
			rtn = mInventory.getAllPurchasesExcluding(purchaseInv);

		} catch (JSONException e) {
			Timber.e("FAILURE in finding missing purchases: " + e.getMessage());
			rtn = new ArrayList<Purchase>(mInventory.getAllPurchasesExcluding(new Inventory())); 
		}
		return (rtn);
	}

	/**
	 * Wraps each missing purchase in a Receipt tagged with store "Play", carrying a container with
	 * its item type, original JSON and signature.
	 */
	ArrayList<Model.Parts.Receipt> findMissingPurchasesStrings(ArrayList<String> purchases) {
		ArrayList<Purchase> purchasesPurchase = findMissingPurchases(purchases);
		ArrayList<Model.Parts.Receipt> purchasesStrings = new ArrayList<Model.Parts.Receipt>();
		for (Purchase p : purchasesPurchase) {
			mApp.mGson.toJson(new PurchaseContainer(p));
			Model.Parts.Receipt rcpt = new Model.Parts.Receipt();
			rcpt.store = "Play";
			rcpt.receipt = new PurchaseContainer(p);
			purchasesStrings.add(rcpt);
		}
		return (purchasesStrings);
	}

	/**
	 * Gson-serialisable form of a Purchase; toPurchase rebuilds it from the three fields and can
	 * throw JSONException when the stored JSON is malformed.
	 */
	public class PurchaseContainer {
		String mItemType;
		String mJsonPurchaseInfo;
		String mSignature;

		public PurchaseContainer() {}

		public PurchaseContainer(Purchase p) {
			mItemType = p.getItemType();
			mJsonPurchaseInfo = p.getOriginalJson();
			mSignature = p.getSignature();
		}

		public Purchase toPurchase() throws JSONException {
			return (new Purchase(mItemType, mJsonPurchaseInfo, mSignature));
		}
	}


}
