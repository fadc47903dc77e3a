package com.android.billingclient.api;

/** Test-only access to the billing stand-in: the one place where a purchase can be owned. */
public class OwnedPurchases {
    public static void add(String sku) {
        BillingClient.ownedPurchases.add(new Purchase(BillingClient.SkuType.SUBS, sku, Purchase.PurchaseState.PURCHASED));
    }

    /** The answer to the next connections, e.g. SERVICE_UNAVAILABLE for an unreachable billing service. */
    public static void setConnectionResult(int responseCode) {
        BillingClient.setupResponseCode = responseCode;
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;
    }
}
