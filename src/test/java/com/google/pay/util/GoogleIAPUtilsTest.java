/*
 * Drives GoogleIAPUtils' billing entry points under Robolectric and reads the JSON messages they
 * send to Unity through Host. Setup starts MainActivity and lets initIAP run against the real
 * billing library, where it fails. It then swaps the static billingManager's mBillingClient for a
 * TestStore by reflection, so every later call reaches TestStore's synchronous answers. The first
 * test goes through query, product list, purchase launch, refresh, activity resume and teardown in
 * that order, because destroyBillingManager ends the store and later queries must send nothing.
 * The second test feeds purchase updates straight to the manager and then checks consumption.
 */
package com.google.pay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPUtilsTest {
    /**
     * One owned in-app purchase with purchaseState 0, token tok-1 and acknowledged false. Its
     * account and profile ids, acc-9 and order-9, come back in the IAP message as accountId and
     * orderId, and its product id matches the first one registered in setup.
     */
    private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.ellania.pro\",\"productId\":\"coins_100\","
            + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok-1\","
            + "\"obfuscatedAccountId\":\"acc-9\",\"obfuscatedProfileId\":\"order-9\",\"acknowledged\":false}";

    /** A store that a test connects in place of Google Play, which does not run here. */
    static final class TestStore extends BillingClient {
        /**
         * What queryProductDetailsAsync returns; setup adds one product built from JSON.
         */
        final List<ProductDetails> products = new ArrayList<>();
        /**
         * Copied into a new list on every queryPurchasesAsync, so whatever the manager does with
         * the list it receives leaves this one as the test set it.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * Every token passed to consumeAsync in call order, duplicates included; the consume test
         * expects exactly one entry.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * Counts launchBillingFlow calls; purchase requests rejected before reaching the store
         * leave it unchanged.
         */
        int launches;
        /**
         * Set by endConnection and never cleared, so from then on getConnectionState reports
         * CLOSED and isReady reports false.
         */
        boolean ended;

        private static BillingResult result(int code) {
            // Every answer carries only a response code, with no debug message.
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        @Override public int getConnectionState() { return ended ? ConnectionState.CLOSED : ConnectionState.CONNECTED; }
        /**
         * Only the product-details feature reports OK; any other feature string gets
         * FEATURE_NOT_SUPPORTED.
         */
        @Override public BillingResult isFeatureSupported(String feature) {
            return result(FeatureType.PRODUCT_DETAILS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }
        /**
         * Counts the launch and reports OK without calling any listener, so no purchase update
         * follows from it.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { launches++; return result(BillingResponseCode.OK); }
        /**
         * The dialog and in-app message calls all report FEATURE_NOT_SUPPORTED, and the async
         * calls below accept their listener and never call it.
         */
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        /**
         * Records the token and then answers OK on the calling thread, so the IAPConsume message
         * has already been sent when consumeProduct returns.
         */
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumed.add(params.getPurchaseToken());
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
        }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        @Override public void endConnection() { ended = true; }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        /**
         * Answers at once with every registered product and an empty second list, whatever product
         * ids the params ask for.
         */
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(products, Collections.emptyList()));
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }
        /**
         * Reports setup finished with OK before returning, so a reconnect succeeds without any
         * waiting.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(result(BillingResponseCode.OK)); }
        @Override public boolean isReady() { return !ended; }
    }

    private ActivityController<MainActivity> controller;
    private TestStore store;
    private BillingManager manager;

    @Before
    public void initThenConnectATestStore() throws Exception {
        // Host.start clears the recorded Unity messages, so the lastNotify checks below see only
        // this test's traffic.
        controller = Host.start();
        // Registers two product ids, passed as a JSON array string, before TestStore exists, so
        // this setup attempt reaches the billing library itself.
        GoogleIAPUtils.initIAP("[\"coins_100\",\"gems_5\"]", "");
        // The real billing library answers here: no store runs on this machine.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, Host.lastNotify("BillingSetupResult").getInt("stateCode"));
        // With setup failed, no product list has been sent.
        assertNull(Host.lastNotify("ProductList"));

        store = new TestStore();
        // Opens ProductDetails' declared String constructor by reflection and feeds it the product
        // JSON.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        // One offer is used twice, as the single one-time offer and as the only entry of the offer
        // list; its formatted price, currency and 990000 micros are what the product-list checks
        // read back, and 990000 micros is 0.99.
        String offer = "{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"offerIdToken\":\"offer-1\"}";
        store.products.add(details.newInstance("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"100 Coins\",\"name\":\"100 Coins\","
                + "\"description\":\"A bag\",\"skuDetailsToken\":\"sku-tok\",\"oneTimePurchaseOfferDetails\":" + offer
                + ",\"oneTimePurchaseOfferDetailsList\":[" + offer + "]}"));
        // Both field names are used as they stand; once the client is replaced, every billing call
        // the manager makes goes to TestStore.
        manager = ReflectionHelpers.getStaticField(GoogleIAPUtils.class, "billingManager");
        ReflectionHelpers.setField(manager, "mBillingClient", store);
    }

    @Test
    public void productListQueriesAndPurchaseFlow() throws Exception {
        // Owned before the query, so queryPurchases finds exactly one order.
        store.owned.add(new Purchase(PURCHASE_JSON, "sig-1"));
        GoogleIAPUtils.queryPurchases();
        // Setup saw BILLING_UNAVAILABLE, but the latest BillingSetupResult is now 0, and only
        // TestStore.startConnection answers OK, so the query path connected through TestStore
        // first.
        assertEquals(0, Host.lastNotify("BillingSetupResult").getInt("stateCode"));
        JSONObject query = Host.lastNotify("QueryPurchasesResult");
        assertEquals(0, query.getInt("stateCode"));
        assertEquals(1, query.getInt("orderCount"));
        // Each owned purchase is also sent as its own IAP message carrying the store signature.
        assertEquals("sig-1", Host.lastNotify("IAP").getString("signature"));

        // Invoking the manager's update listener by hand is what produces ProductList here, with
        // the product TestStore returns.
        ReflectionHelpers.<BillingManager.BillingUpdatesListener>getField(manager, "mBillingUpdatesListener").onBillingClientSetupFinished();
        JSONObject list = Host.lastNotify("ProductList");
        assertEquals("0", list.getString("stateCode"));
        JSONObject product = list.getJSONArray("dataList").getJSONObject(0);
        assertEquals("coins_100", product.getString("skuID"));
        assertEquals("$0.99", product.getString("price"));
        assertEquals("USD", product.getString("currencyCode"));
        assertEquals(990000, product.getLong("priceAmountMicros"));

        // A known product id with account and order ids launches the flow exactly once.
        GoogleIAPUtils.initiatePurchaseFlow("{\"productID\":\"coins_100\",\"accountId\":\"acc-9\",\"orderId\":\"order-9\"}");
        assertEquals(1, store.launches);
        // A product id missing from the list and a message with no productID both stop before
        // launchBillingFlow, so launches stays at 1.
        GoogleIAPUtils.initiatePurchaseFlow("{\"productID\":\"unknown\",\"accountId\":\"a\",\"orderId\":\"o\"}");
        GoogleIAPUtils.initiatePurchaseFlow("{\"accountId\":\"a\"}");
        assertEquals(1, store.launches);

        // Refreshing queries the owned purchases again.
        int sent = Host.count();
        GoogleIAPUtils.refreshLocalPurchases();
        // Only growth is checked, because a refresh may send several messages, as queryPurchases
        // did above.
        assertTrue(Host.count() > sent);
        assertEquals(1, Host.lastNotify("QueryPurchasesResult").getInt("orderCount"));

        // MainActivity's resume reaches FPsdk, which queries purchases.
        sent = Host.count();
        // The resume has to send at least one message while TestStore is still connected.
        controller.pause().resume();
        assertTrue(Host.count() > sent);

        // Ending the manager calls TestStore.endConnection, after which isReady stays false.
        GoogleIAPUtils.destroyBillingManager();
        assertTrue(store.ended);
        sent = Host.count();
        GoogleIAPUtils.queryPurchases();
        // With the store ended, queryPurchases sends nothing at all, not even a failure message.
        assertEquals(sent, Host.count());
    }

    @Test
    public void purchaseUpdatesAndConsume() throws Exception {
        Purchase purchase = new Purchase(PURCHASE_JSON, "sig-1");
        // Delivers an OK update straight to the manager, as the billing library would after a
        // purchase; TestStore takes no part.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        JSONObject iap = Host.lastNotify("IAP");
        assertEquals("0", iap.getString("stateCode"));
        // The raw purchase JSON is forwarded unchanged, so the strings must match exactly.
        assertEquals(PURCHASE_JSON, iap.getString("purchase"));
        // Compared with the library's PURCHASED constant rather than the raw purchaseState value
        // in the JSON.
        assertEquals(Purchase.PurchaseState.PURCHASED, iap.getInt("purchaseState"));
        assertEquals("acc-9", iap.getString("accountId"));
        assertEquals("order-9", iap.getString("orderId"));

        // A user cancel with a null list gives stateCode "1"; other failures give "-1" and carry
        // the response code as result.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals("1", Host.lastNotify("IAP").getString("stateCode"));
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), null);
        iap = Host.lastNotify("IAP");
        assertEquals("-1", iap.getString("stateCode"));
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, iap.getInt("result"));

        // The token is read from purchaseToken, and TestStore answers synchronously, so IAPConsume
        // can be read at once.
        GoogleIAPUtils.consumeProduct("{\"purchaseToken\":\"tok-1\"}");
        JSONObject consume = Host.lastNotify("IAPConsume");
        assertEquals("tok-1", consume.getString("token"));
        assertEquals(0, consume.getInt("result"));
        // A token is consumed once; a message without one consumes nothing.
        GoogleIAPUtils.consumeProduct("{\"token\":\"tok-1\"}");
        GoogleIAPUtils.consumeProduct("{\"other\":1}");
        // A list comparison checks both count and order, so any second consume reaching the store
        // would fail here.
        assertEquals(Collections.singletonList("tok-1"), store.consumed);
    }
}
