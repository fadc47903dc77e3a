// Stand-in for Google Play Billing Library 4.x's com.android.billingclient.api.BillingClient, which
// only talks to the Play Store's billing service and is not served here. It answers unpaid:
// products come from products.tsv next to this class, a purchase flow ends with USER_CANCELED and
// no purchase is owned unless test code adds one to ownedPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    /**
     * For test code only: purchases the store treats as owned. No code of the app adds to it, so
     * the app stays unpaid. A test in this package fills it with
     * {@code new Purchase(SkuType.SUBS, "evrador.premium.monthly", Purchase.PurchaseState.PURCHASED)}
     * and clears it afterwards.
     */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The answer to a connection: OK, unless a test makes the billing service unreachable.
     */
    static int setupResponseCode = BillingResponseCode.OK;

    /**
     * As with the library, the answer comes once the service is bound: later, on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onBillingSetupFinished(new BillingResult(setupResponseCode)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("products.tsv");
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] columns = line.split("\t", -1);
                SkuDetails skuDetails =
                        new SkuDetails(columns[0], columns[1], columns[2], columns[3]);
                if (params.getSkusList().contains(skuDetails.getSku())
                        && skuDetails.getType().equals(params.getType())) {
                    skuDetailsList.add(skuDetails);
                }
            }
        } catch (IOException e) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
    }

    /**
     * There is no store to pay in: the flow ends at once with USER_CANCELED, or with
     * ITEM_ALREADY_OWNED for an owned product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSkus().contains(params.getSkuDetails().getSku())) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(responseCode), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getSkuType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
                responseCode = BillingResponseCode.OK;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing here is ever pending, so there is nothing to enable.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
