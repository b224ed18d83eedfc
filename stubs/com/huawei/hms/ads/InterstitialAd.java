// Stand-in for the Huawei Mobile Services ads SDK's interstitial ad: a load calls the listener on
// the main looper; a shown ad opens, plays for HwAds.PLAY_MS of looper time and closes. A shown ad
// is used up until it is loaded again.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    private String adId;
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdParam adParam) {
        HwAds.MAIN.post(() -> {
            int error = HwAds.loadError(adId);
            loaded = error == 0;
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailed(error);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onAdOpened();
        HwAds.MAIN.postDelayed(listener::onAdClosed, HwAds.PLAY_MS);
    }
}
