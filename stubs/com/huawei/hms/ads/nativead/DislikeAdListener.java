// Stand-in for the Huawei Mobile Services ads SDK: told when the user dislikes a native ad.
package com.huawei.hms.ads.nativead;

public interface DislikeAdListener {
    void onAdDisliked();
}
