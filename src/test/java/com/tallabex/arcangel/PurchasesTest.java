/*
 * Tests in-app billing through InventoryManager, with the test binding its own billing service.
 * Each purchase test signs a user in, binds a store, builds a fresh InventoryManager and waits for
 * its sticky InventoryMessage. Purchase outcomes arrive as sticky PurchaseMessage events on the
 * default EventBus, and receipts are checked in the server's user record after a profile fetch or
 * an upload. The inventory test instead swaps the manager's private Inventory to check which SKUs
 * count as basic, pro and legacy.
 */
package com.tallabex.arcangel;

import android.app.*;
import android.content.*;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.*;
import com.tallabex.arcangel.apputil.InventoryManager;
import com.tallabex.arcangel.util.billing.*;

import de.greenrobot.event.EventBus;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.security.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @Rule
    public TestHost host = new TestHost();

    /**
     * Results are read from the default bus instance, which is where the manager's sticky messages
     * are looked up.
     */
    private final EventBus mBus = EventBus.getDefault();

    /** A store that says the user owns pro and sells anything, signing with a key the test makes. */
    static class PaidStore extends StandInBillingService {
        /**
         * Each store makes a new key pair, and the refusal test shows that the app rejects
         * signatures made with it.
         */
        private final KeyPair mKeys;

        PaidStore() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeys = generator.generateKeyPair();
        }

        String sign(String data) {
            try {
                // Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes the result in the
                // standard alphabet; checked failures are rethrown unchecked so the method can be
                // used inside expressions.
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(mKeys.getPrivate());
                s.update(data.getBytes("UTF-8"));
                return Base64.getEncoder().encodeToString(s.sign());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Only the subscription query reports an owned item: the pro purchase in state 0, with
            // its signature at the same index of the parallel list.
            if ("subs".equals(type)) {
                String pro = purchaseJson("arcangel.pro", 0);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(pro)));
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList(sign(pro))));
            }
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Answers success with a PendingIntent whose PURCHASE action the refusal test looks
            // for once the app launches it.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
    }

    static String purchaseJson(String sku, int state) {
        // Example: purchaseJson("arcangel.pro", 2) gives orderId GPA.1-arcangel.pro, productId
        // arcangel.pro, purchaseState 2 and purchaseToken t-arcangel.pro; in Play billing, state 0
        // means purchased and state 2 means refunded.
        return "{\"orderId\":\"GPA.1-" + sku + "\",\"packageName\":\"com.tallabex.arcangel\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1500000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + sku + "\"}";
    }

    /** Tom on the main screen; billing starts as ArcAngel.onCreate starts it, with this store on the device. */
    private Activity startWith(StandInBillingService store) {
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        Activity main = host.start(ActivityMain.class);
        // The store is registered first, so that the InventoryManager built next binds to it.
        shadowOf((Application) host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        host.app.mInventoryManager = new InventoryManager(host.app);
        assertTrue(host.run(() -> mBus.getStickyEvent(InventoryManager.InventoryMessage.class) != null));
        assertTrue(mBus.getStickyEvent(InventoryManager.InventoryMessage.class).mUpdated);
        return main;
    }

    private InventoryManager.PurchaseMessage purchaseResult() {
        // The wait's result is not asserted, so if no message came, removeStickyEvent returns
        // null; removing the event makes the next call wait for a fresh result.
        host.run(() -> mBus.getStickyEvent(InventoryManager.PurchaseMessage.class) != null);
        return mBus.removeStickyEvent(InventoryManager.PurchaseMessage.class);
    }

    private JsonArray receiptsOnServer() {
        Map<String, Object> users = ReflectionHelpers.getField(host.server, "users");
        return ReflectionHelpers.<JsonObject>getField(users.get("u-tom"), "subscription").getAsJsonArray("receipts");
    }

    /** The profile fetch uploads the receipts of what the user owns: here none. */
    private void assertNoReceiptUploaded() {
        long before = host.app.mState.getPurchasesUploadTime();
        host.app.mProfileManager.fetchProfile();
        // Waits until the fetch moves the recorded upload time past its earlier value, then checks
        // that nothing was sent.
        assertTrue(host.run(() -> host.app.mState.getPurchasesUploadTime() > before));
        assertEquals(0, receiptsOnServer().size());
        assertFalse(host.app.mProfileManager.getProUserStatus());
    }

    @Test
    public void unpaidStoreOwnsNothingAndRefusesBasicAndPro() {
        Activity main = startWith(new StandInBillingService());
        InventoryManager inventory = host.app.mInventoryManager;
        assertFalse(inventory.purchasedBasic() || inventory.purchasedPro());
        inventory.purchaseBasic(main);
        // The plain store sells nothing, so the basic purchase fails.
        assertFalse(purchaseResult().mSuccess);
        inventory.purchasePro(main);
        InventoryManager.PurchaseMessage pro = purchaseResult();
        // The failure is not reported as the user cancelling.
        assertFalse(pro.mSuccess || pro.mProPurchase || pro.mUserCancelled);
        assertNoReceiptUploaded();
    }

    @Test
    public void purchasesSignedWithAnotherKeyAreRefused() throws Exception {
        PaidStore store = new PaidStore();
        Activity main = startWith(store);
        InventoryManager inventory = host.app.mInventoryManager;
        assertFalse(inventory.purchasedPro());

        // The store's purchase screen opens; its answer comes back as the activity's result.
        inventory.purchasePro(main);
        // The buy intent starts an activity outside the app, and the test then plays the store's
        // answer itself.
        assertTrue(host.run(() -> !host.outside.isEmpty()));
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", buy.intent.getAction());
        String bought = purchaseJson("arcangel.pro", 0);
        // handleActivityResult returns true for its own request code even though the purchase is
        // then refused.
        assertTrue(inventory.handleActivityResult(buy.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", bought).putExtra("INAPP_DATA_SIGNATURE", store.sign(bought))));
        InventoryManager.PurchaseMessage message = purchaseResult();
        assertFalse(message.mSuccess || message.mProPurchase);
        assertEquals("Signature verification failed.", message.mMessage);
        assertNoReceiptUploaded();
    }

    @Test
    public void inventoryMatchesAcceptedSkusAndUploadsMissingReceipts() throws Exception {
        Purchase basic = new Purchase("inapp", purchaseJson("arcangel.basic", 0), "sig-basic");
        Purchase proTest = new Purchase("subs", purchaseJson("arcangel.pro.test", 0), "sig-pro");
        Purchase legacy = new Purchase("subs", purchaseJson("arcangel.subscription.legacy", 0), "sig-legacy");
        Purchase refunded = new Purchase("subs", purchaseJson("arcangel.pro", 2), "sig-refunded");
        InventoryManager manager = host.app.mInventoryManager;
        Inventory owned = inventory(basic, refunded);
        // Each row holds an inventory followed by the expected purchasedBasic, purchasedPro and
        // purchasedLegacy. owned holds basic and a refunded pro, so pro is false; the test pro SKU
        // counts as pro; the legacy subscription counts as all three.
        Object[][] cases = {{owned, true, false, false}, {inventory(proTest), false, true, false},
                {inventory(legacy), true, true, true}, {new Inventory(), false, false, false}};
        for (Object[] c : cases) {
            ReflectionHelpers.setField(manager, "mInventory", c[0]);
            assertEquals(Arrays.asList(c[1], c[2], c[3]), Arrays.asList(manager.purchasedBasic(), manager.purchasedPro(), manager.purchasedLegacy()));
        }

        // Purchases are told apart by their signatures.
        Inventory both = inventory(basic, proTest);
        // Excluding an inventory that holds only basic leaves the test pro purchase.
        assertEquals(Collections.singletonList(proTest), both.getAllPurchasesExcluding(inventory(basic)));
        assertTrue(both.getAllPurchasesExcluding(inventory(proTest, basic)).isEmpty());
        // Null, and an inventory with different signatures, both compare unequal.
        assertFalse(both.purchasesEqual(null) || both.purchasesEqual(owned));

        // The receipts of owned purchases go to the server.
        host.signIn("tom.becker@example.invalid", "google-token-tom");
        // owned holds the basic purchase and the refunded pro, yet only one receipt reaches the
        // server.
        ReflectionHelpers.setField(manager, "mInventory", owned);
        host.app.mProfileManager.uploadReceipts();
        assertTrue(host.run(() -> receiptsOnServer().size() == 1));
        JsonObject receipt = receiptsOnServer().get(0).getAsJsonObject();
        assertEquals("Play", receipt.get("store").getAsString());
        // The receipt nests the Purchase under its own field names, with the purchase JSON as
        // given under mJsonPurchaseInfo.
        assertEquals(purchaseJson("arcangel.basic", 0), receipt.getAsJsonObject("receipt").get("mJsonPurchaseInfo").getAsString());
        assertEquals("sig-basic", receipt.getAsJsonObject("receipt").get("mSignature").getAsString());
    }

    private static Inventory inventory(Purchase... purchases) {
        // Builds an Inventory holding exactly the given purchases.
        Inventory inv = new Inventory();
        for (Purchase p : purchases) {
            inv.addPurchase(p);
        }
        return inv;
    }
}
