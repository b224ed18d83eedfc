// Stand-in for the Huawei Mobile Services ads SDK's rewarded ad: a load calls the listener on the
// main looper; a shown ad opens, plays for HwAds.PLAY_MS of looper time, grants a reward of 1 and
// closes. A shown ad is used up until it is loaded again.
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

public class RewardAd {
    private final String adId;
    private boolean loaded;

    public RewardAd(Context context, String adId) {
        this.adId = adId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdParam adParam, RewardAdLoadListener listener) {
        HwAds.MAIN.post(() -> {
            int error = HwAds.loadError(adId);
            loaded = error == 0;
            if (loaded) {
                listener.onRewardedLoaded();
            } else {
                listener.onRewardAdFailedToLoad(error);
            }
        });
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        if (!loaded) {
            listener.onRewardAdFailedToShow(-1);
            return;
        }
        loaded = false;
        listener.onRewardAdOpened();
        HwAds.MAIN.postDelayed(() -> {
            listener.onRewarded(new Reward(1));
            listener.onRewardAdClosed();
        }, HwAds.PLAY_MS);
    }
}
