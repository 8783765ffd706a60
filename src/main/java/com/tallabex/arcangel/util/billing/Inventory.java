package com.tallabex.arcangel.util.billing;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class Inventory {
    /**
     * Serialization skips the product listings; only purchases and their signatures are kept.
     */
    transient Map<String,SkuDetails> mSkuMap;
    Map<String,Purchase> mPurchaseMap;
    /**
     * Holds the signature of every purchase in mPurchaseMap. addPurchase and erasePurchase update
     * both together so purchasesEqual can compare signatures alone.
     */
    HashSet<String> mSignaturesHashes;

    public Inventory() {
        mSkuMap = new HashMap<>();
        mPurchaseMap = new HashMap<>();
        mSignaturesHashes = new HashSet<>();
    }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Returns whether or not there exists a purchase of the given product. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** intersects the given skus with the purchase map to determine if any sku specified has been purchased
     * */
    public boolean hasPurchase(Set<String> querySet){
      // True if at least one queried sku is owned; an empty query set gives false.
      return !Collections.disjoint(mPurchaseMap.keySet(), querySet);
    }

    /** Return all purchases in this Inventory that are in no way related to the reference Inventory argument passed in*/
    public ArrayList<Purchase> getAllPurchasesExcluding(Inventory comp){
        ArrayList<Purchase> rtn = new ArrayList<>();
        // Equal signature sets mean no purchase is exclusive, so the empty list is returned
        // without scanning.
        if (!purchasesEqual(comp)) {
            // Live view of signatures present here but absent from comp; it is not copied.
            Sets.SetView<String> exclusiveSignatures = Sets.difference(mSignaturesHashes, comp.mSignaturesHashes);
            for (String sku : mPurchaseMap.keySet()) {
                Purchase p = mPurchaseMap.get(sku);
                if (exclusiveSignatures.contains(p.mSignature))
                    rtn.add(mPurchaseMap.get(sku));
            }
        }
        return rtn;
    }

    /** Returns whether or not details about the given product are available. */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /** Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server! This is
     * useful when you have an existing Inventory object which you know to be up to date,
     * and you have just consumed an item successfully, which means that erasing its
     * purchase data from the Inventory you already have is quicker than querying for
     * a new Inventory. */
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) {
            String sig = mPurchaseMap.get(sku).getSignature();
            // Drop the signature too, or purchasesEqual would still count the erased purchase.
            if (mSignaturesHashes.contains(sig))
                mSignaturesHashes.remove(sig);
            mPurchaseMap.remove(sku);
        }
    }

    /** Returns a list of all owned product IDs. */
    public List<String> getAllOwnedSkus() {
        // A copy, so changes made by the caller do not touch the inventory.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            // Purchases are selected by their item type, not by sku.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    /** Returns a list of all purchases. */
    List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /** adds a new SkuDetail Item to the Inventory*/
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /** adds a new Purchase Item to the Inventory*/
    public void addPurchase(Purchase p) {
        // state 0 means purchased
        if(p.mPurchaseState == 0) {
            // Only purchases in state 0 are stored; any other state is logged below and dropped,
            // so hasPurchase never reports it.
            mPurchaseMap.put(p.getSku(), p);
            mSignaturesHashes.add(p.getSignature());
        }else{
            Timber.e("FOUND NON PURCHASED PURCHASE:");
            Timber.e("-               sku: " + p.mSku);
            Timber.e("-          order id: " + p.mOrderId);
            Timber.e("-           package: " + p.mPackageName);
            Timber.e("-        purch time: " + p.mPurchaseTime);
            Timber.e("-       purch state: " + p.mPurchaseState);
            Timber.e("-       dev payload: " + p.mDeveloperPayload);
            Timber.e("-             token: " + p.mToken);
            Timber.e("-         signature: " + p.mSignature);
        }
    }

    /** efficiently checks to see if  two inventories have equal purchases by comparing the purchase signatures*/
    public boolean purchasesEqual(Inventory comp){
        // A null comp gives false; two inventories with no purchases compare equal.
        return comp != null && mSignaturesHashes.equals(comp.mSignaturesHashes);
    }

    /** logs the inventory to the log console*/
    public void log(){
        Timber.d("SKU Details:");
        for(String sku: mSkuMap.keySet()){
            SkuDetails details = mSkuMap.get(sku);
            Timber.d("-   sku: " + sku);
            Timber.d("-       item type: " + details.mItemType);
            Timber.d("-             sku: " + details.mSku);
            Timber.d("-            type: " + details.mType);
            Timber.d("-           price: " + details.mPrice);
            Timber.d("-           title: " + details.mTitle);
            Timber.d("-            desc: " + details.mDescription);
        }
        Timber.d("Purchase Details:");
        for(String sku: mPurchaseMap.keySet()){
            Purchase p = mPurchaseMap.get(sku);
            Timber.d("-   sku: " + sku);
            Timber.d("-               sku: " + p.mSku);
            Timber.d("-          order id: " + p.mOrderId);
            Timber.d("-           package: " + p.mPackageName);
            Timber.d("-        purch time: " + p.mPurchaseTime);
            Timber.d("-       purch state: " + p.mPurchaseState);
            Timber.d("-       dev payload: " + p.mDeveloperPayload);
            Timber.d("-             token: " + p.mToken);
            Timber.d("-         signature: " + p.mSignature);
        }
    }
}
