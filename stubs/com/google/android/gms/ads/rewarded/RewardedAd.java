// Stand-in for Google Mobile Ads' com.google.android.gms.ads.rewarded.RewardedAd (19.x), which is
// not served here. The "ad" is a plain dialog; closing it earns the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    private static final String REWARD_TYPE = "reward";
    private static final int REWARD_AMOUNT = 1;

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            loaded = false;
            callback.onRewardedAdFailedToLoad(new LoadAdError(1, "Missing ad unit id"));
        } else {
            loaded = true;
            callback.onRewardedAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * An ad is shown once; it must be loaded again before the next show.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(new AdError(2, "The rewarded ad is not loaded"));
            return;
        }
        loaded = false;
        final RewardItem reward = new RewardItem(REWARD_TYPE, REWARD_AMOUNT);
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Rewarded ad. Close it to get the reward.")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> {
                    callback.onUserEarnedReward(reward);
                    callback.onRewardedAdClosed();
                })
                .show();
    }
}
