// Stand-in for the Huawei Mobile Services ads SDK: told how a rewarded ad's load ended.
package com.huawei.hms.ads.reward;

public class RewardAdLoadListener {
    public void onRewardAdFailedToLoad(int errorCode) {
    }

    public void onRewardedLoaded() {
    }
}
