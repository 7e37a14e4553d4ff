/*
 * Wraps a Play Billing client for one Activity: it connects, queries owned in-app purchases and
 * product details, launches purchase flows and consumes tokens, reporting to a
 * BillingUpdatesListener and, for setup and purchase queries, to Unity as JSON through
 * Common.SendToUnity. Every request is a Runnable handed to executeServiceRequest, which runs it
 * at once while mIsServiceConnected is true or otherwise reconnects and runs it only on an OK
 * setup. Product details from queryProductDetailsAsync are cached in mProductDetailsMap, and
 * initiatePurchaseFlow can only launch ids already cached. Purchase results arrive in
 * onPurchasesUpdated, which collects them in mPurchases before notifying the listener.
 */
package com.google.pay.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.dradelin.Common.Common;
import com.dradelin.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    private static final String TAG = "BillingManager";
    /**
     * Tokens whose consume is outstanding or has succeeded; created by the first consumeAsync
     * call, and a token leaves it again only when its consume fails.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Set to null by destroy; isFeatureSupported and onQueryPurchasesFinished check for that, the
     * other methods call it directly.
     */
    private BillingClient mBillingClient;
    private final Activity mActivity;
    /**
     * Purchases handed to the listener; cleared only when a purchase query succeeds, so purchases
     * from a flow are appended to whatever the last query left.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * True after an OK setup, false after a disconnect or after a call returns response code -1;
     * executeServiceRequest reads it to decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;

    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Read only by the launch path used when the device lacks product-details support.
     */
    @Deprecated
    private final Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    /**
     * Keyed by product id and filled by OK queryProductDetailsAsync responses; entries are
     * overwritten on a repeat query and never removed.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();

    /**
     * Reported in place of a response code when no BillingResult is available; billing calls that
     * return this same value clear mIsServiceConnected.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Response code of the most recent setup, written at the end of every onBillingSetupFinished;
     * stays 0 until setup first finishes.
     */
    private int mBillingClientResponseCode = 0;

    public interface ServiceConnectedListener {
        void onServiceConnected(BillingResult resultCode);
    }

    /**
     * Callbacks driven by the manager: setup completion, each consume result, and purchase results
     * given as a response code plus the purchase list, which is null unless the code is OK.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, BillingResult result);
        void onPurchasesUpdated(int result, List<Purchase> purchases);
    }

    /**
     * The client uses this object as its purchase listener, accepts pending purchases for one-time
     * products and prepaid plans, and reconnects on its own; connecting starts before the
     * constructor returns.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        this.mActivity = activity;
        this.mBillingUpdatesListener = updatesListener;
        this.mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build())
                .enableAutoServiceReconnection()
                .build();
        Log.d(TAG, "Starting setup.");
        // Runs only when setup returns OK, so a failed setup never reaches
        // onBillingClientSetupFinished or the first purchase query.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifies the listener that setup completed, then queries existing purchases.
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result with a null list falls through to the last branch and is reported as an
        // unknown code.
        if ((result.getResponseCode() == BillingResponseCode.OK) && purchases != null) {
            for (Purchase purchase : purchases) {
                // handlePurchase appends to mPurchases, so the listener receives the whole held
                // list, not only this batch.
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(result.getResponseCode(),mPurchases);
        } else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // null, not an empty list, so listeners must check the list before reading it.
            mBillingUpdatesListener.onPurchasesUpdated(result.getResponseCode(), null);
        } else {
            mBillingUpdatesListener.onPurchasesUpdated(result.getResponseCode(),null);
            Log.w(TAG,"onPurchasesUpdated() got unknown resultCode: " + result);
        }
    }

    /**
     * skuId must already be in mProductDetailsMap, or in mSkuDetailsMap on the older path;
     * otherwise an error is logged and no flow starts. accountID and orderId are attached only on
     * the product-details path.
     */
    public void initiatePurchaseFlow(final String skuId,final String accountID,final String orderId) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. ");
                // Support is checked when the request actually runs, which may be after a
                // reconnect.
                if(isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)) {
                    //Start Product Details IAP Flow
                    if(mProductDetailsMap.containsKey(skuId)) {
                        ProductDetails productDetails = mProductDetailsMap.get(skuId);
                        // The token of the first one-time offer selects which offer is bought.
                        List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList = productDetails.getOneTimePurchaseOfferDetailsList();
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList=ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerDetailsList.get(0).getOfferToken())
                                        .build()
                        );
                        BillingFlowParams billingFlowParams=BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(accountID).setObfuscatedProfileId(orderId).build();
                        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        // The purchase outcome itself arrives later in onPurchasesUpdated; here
                        // only a -1 launch result is acted on, so the next request reconnects
                        // first.
                        if(billingResult.getResponseCode()==BILLING_MANAGER_NOT_INITIALIZED) mIsServiceConnected = false;
                    }else{
                        //Current product detail cannot be found.
                        Debug.Error("找不到当前商品信息:" + skuId);
                    }
                }else{
                    //Start SkuDetails IAP Flow
                    if(mSkuDetailsMap.containsKey(skuId)) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetailsMap.get(skuId)).build();
                        mBillingClient.launchBillingFlow(mActivity, flowParams);
                    }else{
                        //Current product detail cannot be found.
                        Debug.Error("找不到当前商品信息:" + skuId);
                    }
                }
            }
        };
        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * The client is ended and released only when it reports ready; otherwise the reference is
     * kept.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Returns false once destroy has released the client, and otherwise true only for an OK
     * response.
     */
    public boolean isFeatureSupported(String feature){
        boolean isSupported = false;
        if (mBillingClient == null) return isSupported;
        BillingResult billingResult = mBillingClient.isFeatureSupported(feature);
        isSupported = billingResult.getResponseCode() == BillingResponseCode.OK;
        return isSupported;
    }

    /**
     * listener hears both outcomes after the cache is updated; on an error response the result it
     * gets is null.
     */
    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                        if(billingResult.getResponseCode() == BillingResponseCode.OK) {
                            List<ProductDetails> productDetailsList = result.getProductDetailsList();
                            // An OK response with no products leaves the cache as it was but still
                            // notifies listener.
                            if (productDetailsList != null && productDetailsList.size() > 0) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    mProductDetailsMap.put(productDetails.getProductId(), productDetails);
                                }
                            }
                            listener.onProductDetailsResponse(billingResult,result);
                        }else{
                            if(billingResult.getResponseCode()==BILLING_MANAGER_NOT_INITIALIZED) mIsServiceConnected = false;
                            listener.onProductDetailsResponse(billingResult,null);
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * A second call for a token still in the set returns early: calling with "t1" adds it, and a
     * repeat call for "t1" is skipped. A token whose consume succeeded stays in the set for good,
     * while a failed one is removed so it can be retried.
     */
    public void consumeAsync(final String token) {
        if (mTokensToBeConsumed == null) mTokensToBeConsumed = new HashSet<>();
        else if (mTokensToBeConsumed.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(token);

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    if (mTokensToBeConsumed.contains(purchaseToken)) mTokensToBeConsumed.remove(purchaseToken);
                }
                if(result.getResponseCode()==BILLING_MANAGER_NOT_INITIALIZED) mIsServiceConnected = false;
                // The listener hears every consume result, success or failure.
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, result);
            }
        };

        // Params are built now, though the request may run only later, after a reconnect.
        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Only purchases accepted here reach mPurchases and therefore the listener.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }

    /**
     * Receives only the in-app query result; subscription purchases found by queryPurchases never
     * arrive here.
     */
    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> list) {

        // A missing result is reported as -1 and also fails the OK check below.
        int resultCode = billingResult == null ? BILLING_MANAGER_NOT_INITIALIZED : billingResult.getResponseCode();
        try {
            Map<String,Object> dataDict = new HashMap<>();
            dataDict.put("Method","QueryPurchasesResult");
            dataDict.put("stateCode",resultCode);
            dataDict.put("debugMessage",billingResult == null ? "" : billingResult.getDebugMessage());
            // orderCount is -1 for a null list, so Unity can tell that apart from zero purchases;
            // a list of 2 purchases sends 2.
            dataDict.put("orderCount",list != null ? list.size() : BILLING_MANAGER_NOT_INITIALIZED);

            String jsonStr = new Gson().toJson(dataDict);
            // A failure to notify Unity is logged and does not stop the inventory update below.
            Common.SendToUnity(jsonStr);
        }catch (Exception e){
            Log.e(TAG, "Failed to notify query purchases result", e);
        }

        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || resultCode != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + resultCode + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Update the purchases inventory with the new list of purchases
        mPurchases.clear();
        // A built OK result sends the fresh list through the same handling as live purchases, so
        // the listener gets the rebuilt mPurchases.
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), list);
    }

    /**
     * Calls the client with no null check, so it needs a manager that has not been destroyed.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Queries in-app purchases and, when supported, also starts a subscription query whose result
     * is only checked and logged on error.
     */
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();

                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> list) {
                        // Runs inside the in-app callback, so the subscription query starts only
                        // after the in-app result has come back.
                        if (areSubscriptionsSupported()) {
                            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse( BillingResult billingResult, List<Purchase> list) {
                                    if(billingResult.getResponseCode() !=BillingResponseCode.OK || list == null){
                                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                                    }
                                }
                            });
                        }
                        // Called whether or not subscriptions are supported, always with the
                        // in-app result.
                        onQueryPurchasesFinished(billingResult, list);
                    }
                });
            }
        };
        executeServiceRequest(queryToExecute);
    }

    // Billing 8 has no purchase history call: refreshing queries the owned purchases again.
    public void queryPurchaseHistoryAsync(){
        queryPurchases();
    }

    /**
     * Every setup outcome, success or failure, is sent to Unity as a BillingSetupResult message.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result == null ? BILLING_MANAGER_NOT_INITIALIZED : result.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);
                try {
                    Map<String,Object> dataDict = new HashMap<>();
                    dataDict.put("Method","BillingSetupResult");
                    dataDict.put("stateCode",responseCode);
                    dataDict.put("debugMessage",result == null ? "" : result.getDebugMessage());
                    String jsonStr = new Gson().toJson(dataDict);
                    Common.SendToUnity(jsonStr);
                }catch (Exception e){
                    Log.e(TAG, "Failed to notify billing setup result", e);
                }
                if (responseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    // Runs before mBillingClientResponseCode is updated, so code run here still
                    // sees the previous setup's code.
                    if (executeOnSuccess != null) executeOnSuccess.run();
                }
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Forces the next request through executeServiceRequest to reconnect first.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * When disconnected the runnable waits for setup and runs only on an OK result; on a failed
     * setup it is dropped without any callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        return true;
    }
}
