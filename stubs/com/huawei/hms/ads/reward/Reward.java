// Stand-in for the Huawei Mobile Services ads SDK: the reward that a rewarded ad grants.
package com.huawei.hms.ads.reward;

public class Reward {
    private final int amount;

    Reward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
