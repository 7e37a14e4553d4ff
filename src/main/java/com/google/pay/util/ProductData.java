/*
 * A plain holder: the constructor assigns its four arguments to public fields of the same names
 * without checks, so any of the strings may be null.
 */
package com.google.pay.util;

/**
 * One product of the ProductList message to Unity.
 */
public class ProductData {
    public String skuID;
    public String price;
    public String currencyCode;
    public long priceAmountMicros;

    public ProductData(String skuID, String price, String currencyCode, long priceAmountMicros) {
        this.skuID = skuID;
        this.price = price;
        this.currencyCode = currencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }
}
