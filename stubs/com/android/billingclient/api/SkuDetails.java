// Stand-in for SkuDetails of the Google Play Billing Library 4.x, whose client only talks to the
// Play Store's billing service; the library is not served here.
package com.android.billingclient.api;

/**
 * One line of products.tsv. A product with a subscription period is a subscription, otherwise a
 * one-time product.
 */
public final class SkuDetails {

    private final String sku;
    private final String price;
    private final String originalPrice;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String price, String originalPrice, String subscriptionPeriod) {
        this.sku = sku;
        this.price = price;
        this.originalPrice = originalPrice;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    String getSku() {
        return sku;
    }

    String getType() {
        return subscriptionPeriod.isEmpty() ? BillingClient.SkuType.INAPP
                : BillingClient.SkuType.SUBS;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
