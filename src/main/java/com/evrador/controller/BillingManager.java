/*
 * Handles buying and checking the premium upgrade with the Play Billing library through one shared
 * instance. initialize must run first: it builds the billing client and its purchase listener.
 * After that, startConnection connects and runs a ConnectionAction. GET_PRICE fills the on-screen
 * subscription cards and makes each card start a purchase. CHECK_PREMIUM_PURCHASE brings the
 * stored premium flag in line with the subscriptions and in-app products owned. A purchase or an
 * owned item ends in activatePremium, and connection failures show a dialog whose Retry repeats
 * the same action. Several paths cast the Context to Activity, so callers must pass one.
 */
package com.evrador.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.navigation.NavigationView;
import com.evrador.R;
import com.privetia.app.StaticApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {

    private static BillingManager billingManager = null;

    /**
     * One-time premium product, looked for only among in-app purchases.
     */
    private static final String PREMIUM_PRODUCT_ID = "evrador.premium";
    /**
     * The two subscription ids, used both for the price query and for the ownership check.
     */
    private static final String PREMIUM_MONTHLY_SUBSCRIPTION_ID = "evrador.premium.monthly";
    private static final String PREMIUM_YEARLY_SUBSCRIPTION_ID = "evrador.premium.yearly";

    /**
     * The latest listener per action, made with the Context of the dialog it belongs to.
     */
    private final Map<ConnectionAction, DialogInterface.OnClickListener> retryActions;

    /**
     * Null until initialize builds it.
     */
    private BillingClient billingClient;

    private BillingManager() {
        retryActions = new HashMap<>();
    }

    public static BillingManager getInstance() {
        if (billingManager == null) {
            billingManager = new BillingManager();
        }
        return billingManager;
    }

    /**
     * Stores a new listener for this action, replacing the earlier one, and returns it. Clicking
     * it reconnects with errors shown, so a retry that fails offers another retry.
     */
    private DialogInterface.OnClickListener getRetryAction(Context context,
                                                           ConnectionAction connectionAction) {
        retryActions.put(connectionAction,
                (dialog, which) -> startConnection(context, connectionAction, true));
        return retryActions.get(connectionAction);
    }

    /**
     * On OK, each purchase that is PURCHASED and not yet acknowledged is acknowledged, and premium
     * is activated as a new purchase from the acknowledgement callback. ITEM_ALREADY_OWNED
     * activates it as an existing purchase. Every other code, user cancellation included, shows an
     * error dialog with only an OK button.
     */
    public void initialize(final Context context) {
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            int billingResponseCode = billingResult.getResponseCode();
            switch(billingResponseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Grant entitlement to the user, if this is a premium acquisition
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && !purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        ackPurchaseResult -> activatePremium(context, true));
                            }
                        }
                    }
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    activatePremium(context, false);
                    break;
                default:
                    showErrorDialog(context, billingResponseCode, null, true);
            }
        };
        // Enabling pending purchases lets the client accept purchases that complete later. Those
        // arrive in the PENDING state, and the PURCHASED check above skips them.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Checks subscriptions first and queries in-app products only when no active subscription is
     * found. A found entitlement activates premium only if the flag is not yet set, so the dialog
     * is not shown again. When neither is found, the flag is cleared.
     */
    private void checkPremiumPurchase(final Context context) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            boolean subscriptionFound = false;
            for (Purchase purchase : purchases) {
                if ((purchase.getSkus().contains(PREMIUM_MONTHLY_SUBSCRIPTION_ID)
                        || purchase.getSkus().contains(PREMIUM_YEARLY_SUBSCRIPTION_ID))
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    subscriptionFound = true;
                }
            }
            if (subscriptionFound) {
                if (!PreferencesHelper.isPremiumUser()) {
                    activatePremium(context, false);
                }
            } else {
                // Check in-app products, if not found in subscriptions
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                        (inappBillingResult, inappPurchases) -> {
                    boolean productFound = false;
                    for (Purchase inappPurchase : inappPurchases) {
                        if (inappPurchase.getSkus().contains(PREMIUM_PRODUCT_ID)
                                && inappPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            productFound = true;
                        }
                    }
                    if (productFound) {
                        if (!PreferencesHelper.isPremiumUser()) {
                            activatePremium(context, false);
                        }
                    } else {
                        if (PreferencesHelper.isPremiumUser()) {
                            PreferencesHelper.setPremiumUser(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * On OK it runs the requested action, and ITEM_ALREADY_OWNED activates premium. Any other
     * setup code or a disconnection shows an error dialog with Retry, unless showErrors is false.
     */
    public void startConnection(Context context, ConnectionAction connectionAction,
                                boolean showErrors) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    switch(connectionAction) {
                        case GET_PRICE:
                            List<String> skuList = new ArrayList<>();
                            skuList.add(PREMIUM_MONTHLY_SUBSCRIPTION_ID);
                            skuList.add(PREMIUM_YEARLY_SUBSCRIPTION_ID);
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                            // Details arrive off the UI thread, so the views are updated through
                            // runOnUiThread. A null or empty list shows an error without Retry.
                            billingClient.querySkuDetailsAsync(params.build(),
                                    (billingResult2, skuDetailsList) -> {
                                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                    final Activity activity = ((Activity) context);
                                    activity.runOnUiThread(() -> {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            String price = skuDetails.getPrice();
                                            String oldPrice = skuDetails.getOriginalPrice();
                                            // The price is shown in bold. When it differs from the
                                            // original price, the original follows struck through,
                                            // for example "<b>2</b> <del>3</del>".
                                            StringBuilder priceString =
                                                    new StringBuilder("<b>").append(price)
                                                            .append("</b>");
                                            if (!price.equals(oldPrice)) {
                                                priceString.append(" <del>").append(oldPrice)
                                                        .append("</del>");
                                            }
                                            String period = skuDetails.getSubscriptionPeriod();
                                            int priceResId = 0, textResId = 0;
                                            // Periods use ISO 8601 durations: "P1M" selects the
                                            // monthly card and "P1Y" the yearly card.
                                            if ("P1M".equals(period)) {
                                                priceResId = R.id.premium_monthly_price;
                                                textResId = R.id.premium_monthly_card;
                                            } else if ("P1Y".equals(period)) {
                                                priceResId = R.id.premium_yearly_price;
                                                textResId = R.id.premium_yearly_card;
                                            } else {
                                                System.out.println(
                                                        "Error: Wrong subscription period: "
                                                        + period);
                                            }
                                            TextView textView = activity.findViewById(priceResId);
                                            textView.setText(Html.fromHtml(priceString.toString(),
                                                    Html.FROM_HTML_MODE_COMPACT));
                                            // Each card launches the purchase flow for its own
                                            // item, and the outcome reaches the purchase listener
                                            // set up in initialize.
                                            activity.findViewById(textResId).setOnClickListener(v -> {
                                                BillingFlowParams billingFlowParams =
                                                        BillingFlowParams.newBuilder()
                                                                .setSkuDetails(skuDetails).build();
                                                billingClient.launchBillingFlow((Activity) context,
                                                        billingFlowParams);
                                            });
                                        }
                                        // The cards are shown and the spinner hidden only after
                                        // every returned item has been placed.
                                        activity.findViewById(R.id.premium_cards_layout)
                                                .setVisibility(View.VISIBLE);
                                        activity.findViewById(R.id.premium_progressbar)
                                                .setVisibility(View.GONE);
                                    });
                                } else {
                                    showErrorDialog(context, billingResult2.getResponseCode(), null,
                                            true);
                                }
                            });
                            break;
                        case CHECK_PREMIUM_PURCHASE:
                            checkPremiumPurchase(context);
                            break;
                        default:
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    activatePremium(context, false);
                }
                else {
                    showErrorDialog(context, responseCode, connectionAction, showErrors);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // -1 is not a library response code, so the message falls through to "UNKNOWN
                // ERROR (-1)".
                showErrorDialog(context, -1, connectionAction, showErrors);
            }
        });
    }

    /**
     * A null connectionAction, as used for purchase and price errors, gives only an OK button.
     * Otherwise the dialog offers Retry and Cancel.
     */
    private void showErrorDialog(final Context context, int responseCode,
                                 final ConnectionAction connectionAction, boolean showErrors) {
        if (showErrors) {
            StaticApplication.runOnUiThread(() -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.error);
                dialog.setMessage(getErrorMessage(context, responseCode));
                if (connectionAction != null) {
                    dialog.setPositiveButton(R.string.retry,
                            getRetryAction(context, connectionAction))
                            .setNegativeButton(android.R.string.cancel, null);
                } else {
                    dialog.setPositiveButton(android.R.string.ok, null);
                }
                dialog.show();
            });
        }
    }

    /**
     * Stores the flag first, then updates the UI on the activity's thread. It removes the buy menu
     * group and the ads, and shows a dialog whose text depends on newPurchase. Finally it
     * navigates to the sentence list.
     */
    private void activatePremium(final Context context, boolean newPurchase) {
        PreferencesHelper.setPremiumUser(true);
        final Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            NavigationView navigationView = activity.findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.removeGroup(R.id.buy_menu_group);
            LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
            adLayout.removeAllViews();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(
                            activity.getResources().getString(R.string.buy_evrador_premium));
            alertDialog.setMessage(activity.getResources().getString(newPurchase ?
                    R.string.buy_new_premium_activated : R.string.buy_already_premium_activated));
            alertDialog.setPositiveButton(android.R.string.ok, null);
            alertDialog.show();
            NavController navController =
                    Navigation.findNavController(activity, R.id.nav_host_fragment);
            navController.navigate(R.id.nav_display_sentences);
        });
    }

    /**
     * Maps response codes to fixed English labels. Only BILLING_UNAVAILABLE uses a localised
     * string.
     */
    private String getErrorMessage(Context context, int responseCode) {
        switch(responseCode) {
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return context.getResources().getString(R.string.buy_error_billing_unavailable);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM ALREADY OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE NOT SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "SERVICE TIMEOUT";
            default: return "UNKNOWN ERROR (" + responseCode + ")";
        }
    }

    public enum ConnectionAction {
        GET_PRICE,
        CHECK_PREMIUM_PURCHASE
    }

}
