// Stand-in for Purchase of the Google Play Billing Library 4.x, whose client only talks to the
// Play Store's billing service; the library is not served here.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * The app never gets a Purchase from the stand-in unless test code put one into
 * BillingClient.ownedPurchases.
 */
public final class Purchase {

    private final String skuType;
    private final String sku;
    private final int purchaseState;
    private boolean acknowledged;

    /**
     * For test code only (package-private): an owned purchase of sku, of type
     * BillingClient.SkuType.SUBS or INAPP, in the given PurchaseState.
     */
    Purchase(String skuType, String sku, int purchaseState) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    String getSkuType() {
        return skuType;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return skuType + ":" + sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
