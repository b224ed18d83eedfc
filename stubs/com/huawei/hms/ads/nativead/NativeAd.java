// Stand-in for the Huawei Mobile Services ads SDK's native ad: the ad that a NativeAdLoader hands
// on, with the ad id it was loaded for as its title. It holds no resources, and the stand-in has
// no dislike menu, so the dislike listener is never called.
package com.huawei.hms.ads.nativead;

public class NativeAd {
    /** Creative type of the stand-in's ads: text only. */
    public static final int CREATIVE_TYPE_TEXT = 1;
    /** Interaction type of the stand-in's ads: a tap does nothing. */
    public static final int INTERACTION_TYPE_NONE = 0;
    private final String title;

    NativeAd(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getCreativeType() {
        return CREATIVE_TYPE_TEXT;
    }

    public int getInteractionType() {
        return INTERACTION_TYPE_NONE;
    }

    public void setDislikeAdListener(DislikeAdListener listener) {
    }

    public void destroy() {
    }

    public interface NativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
