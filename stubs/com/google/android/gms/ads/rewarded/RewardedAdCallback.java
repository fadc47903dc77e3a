// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAdCallback (19.x),
// which is not served here.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError error) {
    }
}
