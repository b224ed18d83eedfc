// Stand-in for the Huawei Mobile Services ads SDK: told of a shown rewarded ad's events.
package com.huawei.hms.ads.reward;

public class RewardAdStatusListener {
    public void onRewardAdClosed() {
    }

    public void onRewardAdFailedToShow(int errorCode) {
    }

    public void onRewardAdOpened() {
    }

    public void onRewarded(Reward reward) {
    }
}
