// Stand-in for AcknowledgePurchaseResponseListener of the Google Play Billing Library 4.x, whose client only talks to the
// Play Store's billing service; the library is not served here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
