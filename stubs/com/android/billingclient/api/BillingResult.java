// Stand-in for BillingResult of the Google Play Billing Library 4.x, whose client only talks to the
// Play Store's billing service; the library is not served here.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
