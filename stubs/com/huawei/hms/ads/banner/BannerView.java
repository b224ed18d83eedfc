// Stand-in for the Huawei Mobile Services ads SDK's banner: a plain coloured view with a label
// that loads on the main looper and calls the listener.
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;

public class BannerView extends TextView {
    private String adId;
    private AdListener listener = new AdListener();
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Ignored here; the SDK's banner takes its ad size from this.
     */
    public void setBannerAdSize(BannerAdSize size) {
    }

    /**
     * Ignored here; the SDK's banner reloads itself at this interval.
     */
    public void setBannerRefresh(long seconds) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdParam adParam) {
        HwAds.MAIN.post(() -> {
            int error = HwAds.loadError(adId);
            if (destroyed) {
                return;
            }
            if (error != 0) {
                listener.onAdFailed(error);
                return;
            }
            setBackgroundColor(Color.rgb(30, 90, 160));
            setText("Banner ad " + adId);
            listener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
