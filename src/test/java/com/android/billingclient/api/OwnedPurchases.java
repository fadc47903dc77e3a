package com.android.billingclient.api;

/** Test-only access to the billing stand-in: the one place where a purchase can be owned. */
public class OwnedPurchases {
    public static void add(String sku) {
        BillingClient.ownedPurchases.add(new Purchase(BillingClient.SkuType.SUBS, sku, Purchase.PurchaseState.PURCHASED));
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
