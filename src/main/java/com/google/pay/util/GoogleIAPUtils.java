/*
 * Static bridge between Unity and BillingManager: Unity calls these methods with JSON strings, and
 * results return as JSON messages tagged by a Method field ("ProductList", "IAP", "IAPConsume")
 * through Common.SendToUnity. One manager lives in a static field; initIAP replaces it, and every
 * other entry point does nothing until it exists. Once setup finishes, the listener queries the
 * product ids given to initIAP as in-app products and reports their prices, while purchase and
 * consume results are turned into Unity messages.
 */
package com.google.pay.util;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.gson.Gson;
import com.dradelin.Common.Common;
import com.dradelin.util.Debug;
import com.garrenia.nativetoolkit.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPUtils {
    /**
     * Shared by all entry points; null before initIAP and after destroyBillingManager.
     */
    private static BillingManager billingManager;
    /**
     * productIDJson is a JSON array of product id strings, such as ["gem_10","gem_50"], each
     * queried as an in-app product. Any earlier manager is destroyed first, so only one client
     * stays connected.
     */
    public static void initIAP(final String productIDJson,String signatureBase64) {

        destroyBillingManager();
        billingManager = new BillingManager(MainActivity.getUnityActivity(), new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                try {
                    JSONArray productId_skuType_JsonArray = new JSONArray(productIDJson);
                    // Products are queried only when product details are supported; otherwise no
                    // ProductList message is ever sent.
                    if(billingManager.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)){
                        //Start Product Details IAP Flow
                        ArrayList<QueryProductDetailsParams.Product> products = new  ArrayList<QueryProductDetailsParams.Product>();
                        for (int i = 0; i < productId_skuType_JsonArray.length(); i++) {
                            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId_skuType_JsonArray.getString(i)).setProductType(BillingClient.ProductType.INAPP).build());
                        }
                        // Called from setup after the connection flag is set, so the query runs at
                        // once instead of waiting for a reconnect.
                        billingManager.queryProductDetailsAsync(products, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
                                try {
                                    ArrayList<ProductData> productDataList = new ArrayList<ProductData>();
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        List<ProductDetails> productDetailsList = result.getProductDetailsList();
                                        // On a non-OK response the list stays empty and
                                        // NotifyProductList reports the error instead.
                                        for (int i = 0; i < productDetailsList.size(); i++) {
                                            ProductDetails productDetails = productDetailsList.get(i);
                                            String skuID = productDetails.getProductId();
                                            // Prices come from the one-time offer, since every
                                            // product here was queried as in-app.
                                            String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                            String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                            // Micros are millionths of the currency unit: a price
                                            // of 0.99 is 990000.
                                            long priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                            ProductData productData = new ProductData(skuID,price,currencyCode,priceAmountMicros);
                                            productDataList.add(productData);
                                        }
                                    }
                                    NotifyProductList(billingResult,productDataList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onConsumeFinished(String token,BillingResult result) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Method","IAPConsume");
                    // stateCode is "0" for every consume; the outcome is the numeric response code
                    // under result.
                    jsonObject.put("stateCode","0");
                    jsonObject.put("token",token);
                    jsonObject.put("result",result.getResponseCode());
                    Common.SendToUnity(jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onPurchasesUpdated(int result, List<Purchase> purchases) {
                try {
                    // On OK, BillingManager passes its own purchase list, so purchases is not null
                    // here.
                    if(result == BillingClient.BillingResponseCode.OK){
                        // An empty list on OK sends nothing to Unity.
                        if(purchases.size() > 0){
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("Method", "IAP");
                            jsonObject1.put("stateCode", "0");
                            for (int i = 0; i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                jsonObject1.put("purchase", purchase.getOriginalJson());
                                jsonObject1.put("signature", purchase.getSignature());
                                jsonObject1.put("purchaseState", purchase.getPurchaseState());
                                //收据
                                String accountId = "";
                                String orderId = "";
                                AccountIdentifiers accId = purchase.getAccountIdentifiers();
                                if (accId != null) {
                                    accountId = accId.getObfuscatedAccountId();
                                    orderId = accId.getObfuscatedProfileId();
                                }
                                jsonObject1.put("accountId", accountId);
                                jsonObject1.put("orderId", orderId);
                            }
                            Common.SendToUnity(jsonObject1);
                        }
                    }else if(result == BillingClient.BillingResponseCode.USER_CANCELED){
                        //交易取消
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("Method", "IAP");
                        // "1" marks a user cancel; any other failure sends "-1" with the numeric
                        // code under result.
                        jsonObject2.put("stateCode", "1");
                        Common.SendToUnity(jsonObject2);
                    }else{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Method","IAP");
                        jsonObject.put("stateCode","-1");
                        jsonObject.put("result",result);
                        Common.SendToUnity(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gson turns each ProductData into a JSON object inside dataList.
     */
    public static void NotifyProductList(BillingResult billingResult, ArrayList<ProductData> list) {
        try {

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                Map<String,Object> dataDict = new HashMap<>();
                dataDict.put("Method","ProductList");
                dataDict.put("stateCode","0");
                dataDict.put("dataList",list);
                String jsonStr = new Gson().toJson(dataDict);
                Common.SendToUnity(jsonStr);
            }else{
                Map<String,Object> dataDict = new HashMap<>();
                dataDict.put("Method","ProductList");
                // A -1 code is sent as the string "-1" and any other as a number, so code 3 gives
                // stateCode 3.
                dataDict.put("stateCode",billingResult.getResponseCode() == -1 ? "-1" : Integer.valueOf(billingResult.getResponseCode()));
                dataDict.put("result",billingResult.toString());
                String jsonStr1 = new Gson().toJson(dataDict);
                Common.SendToUnity(jsonStr1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dataJson holds the token under "token", or under "purchaseToken" when "token" is absent;
     * {"purchaseToken":"abc"} consumes "abc".
     */
    public static void consumeProduct(String dataJson) {
        if (billingManager == null) return;
        if (dataJson == null || dataJson.isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String token = jsonObject.optString("token",jsonObject.optString("purchaseToken"));
            // optString gives "" when both keys are missing, which this check catches.
            if (token == null || token.isEmpty()) {
                Debug.Error("java找不到token字段，无法消费该商品");
                return;
            }
            billingManager.consumeAsync(token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs productID, accountId and orderId; a missing accountId or orderId throws JSONException,
     * which is printed, and no flow starts.
     */
    public static void initiatePurchaseFlow(String dataJson) {
        if (billingManager == null) return;
        if (dataJson == null || dataJson.isEmpty()) return;
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            if (jsonObject.has("productID")) {
                // Values are converted to strings, so a numeric productID such as 42 becomes "42".
                billingManager.initiatePurchaseFlow(jsonObject.get("productID").toString(), jsonObject.get("accountId").toString(), jsonObject.get("orderId").toString());
            } else {
                Debug.Error("java找不到productID/skuType字段，无法购买该商品");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void queryPurchases() {
        if (billingManager == null) return;
        billingManager.queryPurchases();
    }

    /**
     * Same effect as queryPurchases: both run a fresh query of owned purchases.
     */
    public static void refreshLocalPurchases()
    {
        if (billingManager == null) return;
        billingManager.queryPurchaseHistoryAsync();
    }

    /**
     * Ends the client connection before dropping the reference, and does nothing when no manager
     * exists.
     */
    public static void destroyBillingManager() {
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }


}
