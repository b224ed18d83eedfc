// Stand-in for the Huawei Mobile Services ads SDK (HwAds): no ad network is reached. Every ad of
// the stand-in loads, unless a test's own call to setLoadError makes loads of an ad id fail.
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class HwAds {
    /** Ads call their listeners on the main looper, as the SDK does. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** How long a shown fullscreen ad plays before it closes, in looper time. */
    public static final long PLAY_MS = 5000L;
    private static final Map<String, Integer> LOAD_ERRORS = new HashMap<>();

    public static void init(Context context) {
        LOAD_ERRORS.clear();
    }

    /** Test control: loads of adId fail with errorCode from now on. */
    public static void setLoadError(String adId, int errorCode) {
        LOAD_ERRORS.put(adId, errorCode);
    }

    /** The error code that a load of adId fails with, or 0 when it loads. */
    public static int loadError(String adId) {
        Integer code = LOAD_ERRORS.get(adId);
        return code == null ? 0 : code;
    }
}
