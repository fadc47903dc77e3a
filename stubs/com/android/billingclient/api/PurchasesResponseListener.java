// Stand-in for PurchasesResponseListener of the Google Play Billing Library 4.x, whose client only talks to the
// Play Store's billing service; the library is not served here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
