// Replacement for the ads SDK's sample NativeViewFactory (sample code outside this project): builds
// a plain medium-sized view that shows the native ad's title.
package com.huawei.hms.ads.sdk;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.ads.nativead.NativeAd;

public class NativeViewFactory {
    private static final int MEDIUM_HEIGHT_DP = 200;

    public static View createMediumAdView(NativeAd nativeAd, ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setText("Ad: " + nativeAd.getTitle());
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 236, 179));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(Math.round(MEDIUM_HEIGHT_DP * parent.getResources().getDisplayMetrics().density));
        return view;
    }
}
