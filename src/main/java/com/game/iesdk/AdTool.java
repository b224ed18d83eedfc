package com.game.iesdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.VideoConfiguration;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.nativead.DislikeAdListener;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdConfiguration;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.huawei.hms.ads.sdk.NativeViewFactory;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTool {

    /**
     * Passed to BannerView.setBannerRefresh, so the SDK reloads a banner that is already shown
     * every 60 seconds by itself; the value is also written into the load log line.
     */
    private static final int BANNER_REFRESH_SECONDS = 60;
    /**
     * Minimum gap between two banner loadAd calls made by this class, measured on the monotonic
     * elapsedRealtime clock by getBannerRequestRemainingMs; it is separate from the close cooldown
     * below.
     */
    private static final long BANNER_MIN_REQUEST_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Cooldown that starts when a counted banner close or native/interstitial close is recorded;
     * it is measured on the wall clock (currentTimeMillis), and requests with wuchu false are
     * refused until it runs out.
     */
    private static final long AD_CLOSE_COOLDOWN_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Upper bound for the native card width; attachNativeToRoot uses the smaller of this and the
     * screen width minus both side margins.
     */
    private static final int NATIVE_CARD_MAX_WIDTH_DP = 360;
    private static final int NATIVE_CARD_MARGIN_DP = 16;
    private static final int BANNER_WIDTH_DP = 360;
    private static final int BANNER_HEIGHT_DP = 57;
    /**
     * Both scale factors are 1, so views are shown at layout size; scaleNativeOverlayPx divides by
     * NATIVE_SCALE_FACTOR so that close-button sizes keep their dp size once the container is
     * scaled.
     */
    private static final float BANNER_SCALE_FACTOR = 1F;
    private static final float NATIVE_SCALE_FACTOR = 1F;
    private static final int NATIVE_CLOSE_HOT_SIZE_DP = 32;
    private static final int NATIVE_CLOSE_MARGIN_DP = 8;
    /**
     * Used as the failure limit for both interstitial and native ads: the third consecutive
     * counted failure resets that kind's state, and the next request builds a new instance.
     */
    private static final int INTERSTITIAL_MAX_FAIL_COUNT = 3;
    /**
     * Together with the 200 ms delay below, restore retries while another fullscreen ad still
     * shows span at most 10 × 200 = 2,000 ms.
     */
    private static final int BANNER_RESTORE_MAX_RETRY_COUNT = 10;
    private static final long BANNER_RESTORE_RETRY_DELAY_MS = 200;
    /**
     * Spacing applied by verifyFullscreenRequestInterval to native/interstitial calls that passed
     * every other check.
     */
    private static final long FULLSCREEN_MIN_INTERVAL_MS = 2000;

    private static final String TAG = "AdTool";
    private static final String BANNER_POSITION_TOP = "top";
    private static final String BANNER_POSITION_BOTTOM = "bottom";
    /**
     * View tags let the banner and native containers be found and removed from the content root
     * without holding references to them.
     */
    private static final String BANNER_CONTAINER_TAG = "sdk_banner_container";
    private static final String NATIVE_CONTAINER_TAG = "sdk_native_container";

    private static volatile boolean sAdsInitialized;

    /**
     * Fills the interstitial cache only: the load starts without marking the ad to be shown when
     * it arrives, so it waits for a later LoadInterstitialAds/LoadNativeAds call. Bad input
     * returns silently.
     */
    public static void preloadInterstitialAd(UnityPlayerActivity activity, String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        ensureInterstitialPreloaded(activity, adId);
    }

    /**
     * Fills the native cache only; since no preferred request is recorded, onNativeAdLoaded just
     * keeps the ad for a later rotated request.
     */
    public static void preloadNativeAd(UnityPlayerActivity activity, String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        ensureNativePreloaded(activity, adId);
    }

    /**
     * Tears down every ad kind for the given activity. The banner view is destroyed before its
     * restore state is cleared, the native container is removed from this activity's root, and the
     * fullscreen sequence is reset so the next rotated request starts with native and is not held
     * back by the 2-second spacing.
     */
    static void onHostActivityDestroy(Activity activity) {
        destroyBannerView();
        resetBannerRestoreState();
        resetNativeState(activity, "宿主页面销毁，清理原生广告缓存");
        resetRewardState("宿主页面销毁，清理激励广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
        resetFullscreenSequenceState();
    }

    /// "nativeAdId":原生广告位id
    /// "interstitialAdId":插屏广告位id
    /// "wuchu":无视cd
    public static String LoadNativeAds(String requestJson) {
        // Returns at once; a true result only means the request was accepted and posted, and the
        // outcome is logged on the UI thread. Checks run in this order: activity, both ad ids, SDK
        // init, fullscreen already showing, close cooldown, call spacing.
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                requestJson,
                getDefaultNativeAdId(),
                "nativeAdId",
                "adId"
        );
        // A native id that equals one of the interstitial id constants, or is empty, is replaced
        // with the default native id.
        String adId = resolveNativeAdId(request);
        // The fallback interstitial id is read only from the "interstitialAdId" key, so a generic
        // "adId" that served as the native id is not reused as the fallback; for a plain-string
        // request the whole string already became the native id, so the default interstitial id is
        // used.
        String fallbackAdId = SdkTool.decodeParam(requestJson).startsWith("{")
                ? parseAdStateRequest(requestJson, getDefaultInterstitialAdId(), "interstitialAdId").adId
                : getDefaultInterstitialAdId();
        if (activity == null) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            Log.w(TAG, "原生广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告位ID为空");
        }
        if (TextUtils.isEmpty(fallbackAdId)) {
            Log.w(TAG, "插屏广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告SDK未初始化");
        }
        // A fullscreen ad being up is reported before the cooldown so the caller gets the more
        // specific reason.
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        // With wuchu true the shared native/interstitial close cooldown is skipped; the 2-second
        // spacing below still applies.
        String blockMessage = getNativeRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        // Spacing is checked last because verifyFullscreenRequestInterval stamps the time when it
        // passes; calls rejected by the earlier guards therefore do not start a new 2-second
        // window.
        String intervalBlock = verifyFullscreenRequestInterval();
        if (!TextUtils.isEmpty(intervalBlock)) {
            return SdkTool.buildResult(false, false, intervalBlock);
        }
        // The native id goes in the native slot; whether native or interstitial is tried first is
        // decided later by the shared rotation, not by which entry point was called.
        requestPreferredFullscreenAd(activity, adId, fallbackAdId, request.wuchu);
        return SdkTool.buildResult(true, false, "已接收全屏广告请求，按原生/插屏轮播，失败后尝试另一种广告");
    }

    /// "rewardAdId":激励id
    public static String LoadRewardAds(String requestJson) {
        // Rewarded requests skip both the close cooldown and the 2-second spacing. The returned
        // string only confirms the request was posted; the outcome is reported later through
        // SdkTool.notifyRewardResult.
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                requestJson,
                getDefaultRewardAdId(),
                "rewardAdId",
                "adId"
        );
        String adId = request.adId;
        if (activity == null) {
            return SdkTool.buildResult(false, false, "激励广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            Log.w(TAG, "激励广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "激励广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "激励广告展示失败：广告SDK未初始化");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        requestRewardAdAsync(activity, adId);
        return SdkTool.buildResult(true, false, "已发起激励广告请求");
    }

    /// "interstitialAdId":插屏广告位id
    /// "nativeAdId":原生广告位id
    /// "wuchu":无视cd
    public static String LoadInterstitialAds(String requestJson) {
        // Mirrors LoadNativeAds with the roles swapped: the interstitial id comes from
        // "interstitialAdId" or "adId" and the native id serves as the other rotation slot.
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                requestJson,
                getDefaultInterstitialAdId(),
                "interstitialAdId",
                "adId"
        );
        String adId = request.adId;
        // The native id is parsed from the same request using only the "nativeAdId" key, falling
        // back to the default native id; an id equal to an interstitial constant is replaced the
        // same way.
        String fallbackAdId = resolveNativeAdId(requestJson);
        if (activity == null) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            Log.w(TAG, "插屏广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告位ID为空");
        }
        if (TextUtils.isEmpty(fallbackAdId)) {
            Log.w(TAG, "原生广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告SDK未初始化");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        String blockMessage = getInterstitialRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        String intervalBlock = verifyFullscreenRequestInterval();
        if (!TextUtils.isEmpty(intervalBlock)) {
            return SdkTool.buildResult(false, false, intervalBlock);
        }
        // Arguments are passed native id first, as requestPreferredFullscreenAd expects, so both
        // entry points feed the same rotation; the caller's interstitial id becomes the
        // interstitial slot.
        requestPreferredFullscreenAd(activity, fallbackAdId, adId, request.wuchu);
        return SdkTool.buildResult(true, false, "已接收全屏广告请求，按原生/插屏轮播，失败后尝试另一种广告");
    }

    /// "isShowBanner":true显示banner，false隐藏banner
    /// bannerAdId:广告位ID
    /// bannerPosition:显示位置（bottom 底部top顶部），参数接受
    /// wuchu 是否无视Cd，默认false
    public static String ShowBanner(final String requestJson) {
        // When isShowBanner is false the banner is destroyed on the UI thread and a success result
        // is returned even if no activity is available. A close made this way starts the banner
        // cooldown only if the banner had loaded and was not requested with wuchu.
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(requestJson);
        if (!request.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBannerAd(true, "横幅广告已关闭");
                    }
                });
            }
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null) {
            return SdkTool.buildResult(false, false, "Banner show failed: activity unavailable");
        }
        if (TextUtils.isEmpty(request.adId)) {
            Log.w(TAG, "Banner show failed: adId is empty");
            return SdkTool.buildResult(false, false, "Banner show failed: adId is empty");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "Banner show failed: ads SDK not initialized");
        }
        // While a fullscreen ad is up the request is still posted, and prepareBannerAction only
        // records it as pending so it is shown when the fullscreen ad closes; the banner cooldown
        // is not checked on this path.
        if (isFullscreenAdShowing()) {
            requestBannerAd(activity, request);
            return SdkTool.buildResult(true, false, "Fullscreen ad is showing, banner request queued until it closes");
        }
        // The banner cooldown covers 30 seconds after a counted banner close; wuchu true skips it.
        String blockMessage = getBannerRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        requestBannerAd(activity, request);
        return SdkTool.buildResult(true, false, "Banner request accepted");
    }

    private static String showBannerCompat(String requestJson) {
        UnityPlayerActivity activity = getHostActivity();

        AdStateRequest request = parseAdStateRequest(requestJson);
        if (!request.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBannerAd(true, "横幅广告已关闭");
                    }
                });
            }
            return SdkTool.buildResult(true, false, "");
        }

        if (activity == null) {
            return SdkTool.buildResult(false, false, "");
        }
        if (TextUtils.isEmpty(request.adId)) {
            return SdkTool.buildResult(false, false, "");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "");
        }
        if (isFullscreenAdShowing()) {
            requestBannerAd(activity, request);
            return SdkTool.buildResult(true, false, "Fullscreen ad is showing, banner request queued until it closes");
        }
        String blockMessage = getBannerRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        requestBannerAd(activity, request);
        return SdkTool.buildResult(true, false, "Banner request accepted");
    }

    /**
     * Can return null when no game activity is current; every caller checks for that before
     * posting work to it.
     */
    private static UnityPlayerActivity getHostActivity() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    /**
     * Both native and interstitial instances are treated as stale 1 hour after their create time
     * and are rebuilt on the next request.
     */
    private static final long INTERSTITIAL_RECREATE_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Current interstitial instance; listener callbacks compare against it with == so events from
     * a replaced instance are ignored.
     */
    private static InterstitialAd sInterstitialAd;
    private static String sInterstitialAdId;
    private static long sInterstitialCreateTimeMs;
    /**
     * Consecutive interstitial failures; reset to 0 by a successful load, by a close, and by any
     * state reset.
     */
    private static int sInterstitialFailCount;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialShowing;
    private static boolean sInterstitialWuchu;
    /**
     * Set when the next onAdLoaded of the current instance should show the ad at once instead of
     * only caching it; consumed by that callback.
     */
    private static boolean sInterstitialShowWhenLoaded;
    /**
     * The four sPreferred* interstitial fields describe a pending "interstitial first" rotated
     * request: the instance it waits on plus the native id and wuchu to use if that instance
     * fails. onAdLoaded or onAdFailed of the same instance claims and clears them.
     */
    private static boolean sPreferredInterstitialWuchu;
    private static InterstitialAd sPreferredInterstitialAd;
    private static String sPreferredFallbackNativeAdId;
    private static boolean sPreferredInterstitialShowPending;

    /**
     * Current native ad; it is destroyed through releaseNativeAdLocked whenever it is replaced,
     * fails or is dismissed.
     */
    private static NativeAd sNativeAd;
    private static String sNativeAdId;
    private static long sNativeCreateTimeMs;
    private static int sNativeFailCount;
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    private static boolean sNativeWuchu;
    /**
     * The sPreferred* native fields describe a pending "native first" rotated request waiting on
     * the load with sPreferredNativeLoadToken, plus the interstitial id and wuchu to fall back to.
     */
    private static boolean sPreferredNativeShowPending;
    private static String sPreferredFallbackInterstitialAdId;
    private static boolean sPreferredFullscreenWuchu;
    /**
     * Increased for every new native load and on every native state reset; load callbacks carry
     * the token they started with and drop their result when it no longer matches.
     */
    private static long sNativeLoadToken;
    private static long sPreferredNativeLoadToken;

    private static BannerView sBannerView;
    private static String sBannerAdId;
    /**
     * sBannerHiddenForFullscreen marks that the current view was detached for a fullscreen ad and
     * can be reattached; sBannerRestorePending marks that a banner should come back once no
     * fullscreen ad shows.
     */
    private static boolean sBannerHiddenForFullscreen;
    private static boolean sBannerRestorePending;
    private static boolean sBannerRestoreRetryScheduled;
    private static int sBannerRestoreRetryCount;
    /**
     * elapsedRealtime of the last accepted native/interstitial call; 0 means none since start or
     * reset.
     */
    private static long sLastFullscreenRequestTimeMs;
    /**
     * Rotation flag read and flipped by takeNextFullscreenNativePreference; true means the next
     * rotated request tries native first.
     */
    private static boolean sNextFullscreenNative = true;

    /**
     * The sPending* banner fields hold the id, position and wuchu of the banner to bring back
     * after a fullscreen ad, or of a banner request made while one was showing.
     */
    private static String sPendingBannerAdId;
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;
    private static String sPendingBannerPosition = BANNER_POSITION_BOTTOM;
    private static boolean sBannerWuchu;
    private static boolean sPendingBannerWuchu;
    private static boolean sBannerLoading;
    private static boolean sBannerLoaded;
    /**
     * elapsedRealtime of the last banner loadAd call; 0 means no load yet, so no throttle applies.
     */
    private static long sLastBannerLoadTimeMs;

    /**
     * Wall-clock times of the last counted closes; 0 means none, which getRemainingCooldownMs
     * treats as no cooldown.
     */
    private static long sNativeInterstitialLastCloseTimeMs;
    private static long sBannerLastCloseTimeMs;

    //是否正在调用激励
    private static boolean sRewardLoading;
    //有无展示激励
    private static boolean sRewardShowing;

    /**
     * Current rewarded instance and the id it was built for; a request with a different id
     * rebuilds it.
     */
    private static RewardAd sRewardAd;
    private static String sRewardAdId;

    /**
     * One lock per ad kind plus one for the rotation/spacing state and one for the shared
     * native/interstitial cooldown; no code shown holds two of them nested except the rewarded
     * lock re-entered inside showRewardAdAsync.
     */
    private static final Object sFullscreenSequenceLock = new Object();
    private static final Object sRewardLock = new Object();
    private static final Object sInterstitialLock = new Object();
    private static final Object sNativeLock = new Object();
    private static final Object sBannerLock = new Object();
    private static final Object sNativeInterstitialCooldownLock = new Object();

    private static String verifyFullscreenRequestInterval() {
        long now = SystemClock.elapsedRealtime();
        synchronized (sFullscreenSequenceLock) {
            long elapsed = now - sLastFullscreenRequestTimeMs;
            // Only calls made 2000 ms or more apart pass. For example, if a call is accepted at
            // 10,000 ms, a call at 10,000 or 11,500 is rejected and a call at 12,000 is accepted.
            if (elapsed >= 0 && elapsed < FULLSCREEN_MIN_INTERVAL_MS) {
                return "全屏广告调用过于频繁，请2秒后重试";
            }
            // Only a passing call stamps the time; a null return means the call may go ahead.
            sLastFullscreenRequestTimeMs = now;
            return null;
        }
    }

    /**
     * After a reset the stored time is 0, so the next call's elapsed value is the whole uptime and
     * passes the 2-second check, and the rotation starts again with native.
     */
    private static void resetFullscreenSequenceState() {
        synchronized (sFullscreenSequenceLock) {
            sLastFullscreenRequestTimeMs = 0L;
            sNextFullscreenNative = true;
        }
    }

    /**
     * Returns the current preference and flips it, so successive rotated requests try native,
     * interstitial, native, and so on.
     */
    private static boolean takeNextFullscreenNativePreference() {
        synchronized (sFullscreenSequenceLock) {
            boolean useNative = sNextFullscreenNative;
            sNextFullscreenNative = !useNative;
            return useNative;
        }
    }

    /**
     * Runs on the UI thread. Under sRewardLock it refuses while a rewarded ad shows, rebuilds the
     * instance when none exists or the id changed, shows a cached ad directly, refuses while a
     * load is running, and otherwise marks loading; the load itself is started outside the lock.
     * Every refusal and failure is reported through SdkTool.notifyRewardResult.
     */
    private static void requestRewardAdAsync(final UnityPlayerActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    SdkTool.notifyRewardResult(false, "激励广告展示失败：当前页面不可用");
                    return;
                }
                final RewardAd rewardAd;
                try {
                    synchronized (sRewardLock) {
                        if (sRewardShowing) {
                            SdkTool.notifyRewardResult(false, "激励广告正在展示中，请稍后重试");
                            return;
                        }
                        // resetRewardStateLocked clears the loading and showing flags along with
                        // the old instance, so a new id never inherits the old ad's flags.
                        if (sRewardAd == null || !TextUtils.equals(sRewardAdId, adId)) {
                            resetRewardStateLocked("激励广告实例无效，准备重建");
                            sRewardAd = new RewardAd(activity, adId);
                            sRewardAdId = adId;
                        }
                        rewardAd = sRewardAd;
                        // showRewardAdAsync is called while sRewardLock is held; it takes the same
                        // lock again, which Java's reentrant monitors allow.
                        if (rewardAd.isLoaded()) {
                            Log.i(TAG, "命中已缓存的激励广告，直接展示");
                            showRewardAdAsync(activity, rewardAd);
                            return;
                        }
                        if (sRewardLoading) {
                            SdkTool.notifyRewardResult(false, "激励广告正在加载中，请稍后重试");
                            return;
                        }
                        sRewardLoading = true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "激励广告请求异常", e);
                    synchronized (sRewardLock) {
                        sRewardLoading = false;
                        sRewardShowing = false;
                    }
                    SdkTool.notifyRewardResult(false, "激励广告请求异常：" + e.getMessage());
                    return;
                }

                try {
                    Log.i(TAG, "开始加载激励广告，广告位ID=" + adId);
                    AdParam adParam = new AdParam.Builder().build();
                    rewardAd.loadAd(adParam, new RewardAdLoadListener() {
                        @Override
                        public void onRewardAdFailedToLoad(int errorCode) {
                            synchronized (sRewardLock) {
                                // Only the current instance may clear the loading flag; a callback
                                // from an instance replaced in the meantime leaves the new
                                // instance's state alone.
                                if (sRewardAd == rewardAd) {
                                    sRewardLoading = false;
                                }
                            }
                            SdkTool.notifyRewardResult(false, "激励广告加载失败，错误码：" + errorCode);
                        }

                        @Override
                        public void onRewardedLoaded() {
                            synchronized (sRewardLock) {
                                if (sRewardAd == rewardAd) {
                                    sRewardLoading = false;
                                }
                            }
                            Log.i(TAG, "激励广告加载成功，准备展示");
                            // A successful load is shown at once; there is no cache-only path for
                            // rewarded ads.
                            showRewardAdAsync(activity, rewardAd);
                        }
                    });
                } catch (Exception e) {
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardLoading = false;
                            sRewardShowing = false;
                        }
                    }
                    Log.w(TAG, "激励广告加载异常", e);
                    SdkTool.notifyRewardResult(false, "激励广告加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Refuses an unloaded ad, refuses when an interstitial or native ad is up, and refuses a stale
     * or already showing instance; otherwise marks it showing, hides the banner and shows it. Each
     * refusal sends a failed reward result.
     */
    private static void showRewardAdAsync(final UnityPlayerActivity activity, final RewardAd rewardAd) {
        if (rewardAd == null || !rewardAd.isLoaded()) {
            SdkTool.notifyRewardResult(false, "激励广告未完成加载，暂不展示");
            return;
        }
        // The rewarded showing flag is checked under the lock below, together with the instance
        // check, so that concurrent shows cannot both pass.
        if (isInterstitialAdShowing() || isNativeAdShowing()) {
            SdkTool.notifyRewardResult(false, "当前有其他全屏广告在展示，取消激励广告展示");
            return;
        }
        synchronized (sRewardLock) {
            if (sRewardAd != rewardAd) {
                SdkTool.notifyRewardResult(false, "当前激励广告实例已失效，取消展示");
                return;
            }
            if (sRewardShowing) {
                SdkTool.notifyRewardResult(false, "激励广告正在展示中，忽略重复展示请求");
                return;
            }
            // Set before show() so that isFullscreenAdShowing blocks other ads and banner loads
            // from the moment the show starts.
            sRewardShowing = true;
        }
        try {
            // The banner is detached first; the close, show-failure and exception paths all call
            // restoreBannerAfterFullscreenAd so it comes back.
            hideBannerForFullscreenAd("激励广告即将展示，先临时隐藏横幅广告");
            rewardAd.show(activity, new RewardAdStatusListener() {
                // Per-show listener state: onRewarded sets hasRewarded and the message, and
                // onRewardAdClosed reads them to send one success or failure result.
                private boolean hasRewarded;
                private String rewardMessage = "激励广告已关闭，未获得奖励";

                @Override
                public void onRewardAdClosed() {
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardShowing = false;
                            sRewardLoading = false;
                        }
                    }
                    notifyGameAudioState(false);
                    restoreBannerAfterFullscreenAd("激励广告已关闭，准备恢复横幅广告");
                    // The game gets a success result only if onRewarded fired before the close;
                    // closing early sends the default "no reward" message as a failure.
                    if (hasRewarded) {
                        SdkTool.notifyRewardResult(true, rewardMessage);
                    } else {
                        SdkTool.notifyRewardResult(false, rewardMessage);
                    }
                }

                @Override
                public void onRewardAdFailedToShow(int errorCode) {
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardShowing = false;
                            sRewardLoading = false;
                        }
                    }
                    notifyGameAudioState(false);
                    restoreBannerAfterFullscreenAd("激励广告展示失败，准备恢复横幅广告");
                    SdkTool.notifyRewardResult(false, "激励广告展示失败，错误码：" + errorCode);
                }

                @Override
                public void onRewardAdOpened() {
                    Log.i(TAG, "激励广告已打开");
                    notifyGameAudioState(true);
                }

                @Override
                public void onRewarded(Reward reward) {
                    hasRewarded = true;
                    // A null reward counts as amount 0, which gives the message without a count.
                    int rewardAmount = reward == null ? 0 : reward.getAmount();
                    if (rewardAmount > 0) {
                        rewardMessage = "激励广告奖励发放成功，奖励数量：" + rewardAmount;
                    } else {
                        rewardMessage = "激励广告奖励发放成功";
                    }
                    Log.i(TAG, rewardMessage);
                }
            });
        } catch (Exception e) {
            synchronized (sRewardLock) {
                if (sRewardAd == rewardAd) {
                    sRewardShowing = false;
                    sRewardLoading = false;
                }
            }
            notifyGameAudioState(false);
            Log.w(TAG, "激励广告展示异常", e);
            restoreBannerAfterFullscreenAd("激励广告展示异常，准备恢复横幅广告");
            SdkTool.notifyRewardResult(false, "激励广告展示异常：" + e.getMessage());
        }
    }

    private static void resetRewardState(String reason) {
        synchronized (sRewardLock) {
            resetRewardStateLocked(reason);
        }
    }

    /**
     * Callers must hold sRewardLock. The reason is logged only when there was something to clear,
     * so resets of empty state stay quiet.
     */
    private static void resetRewardStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason) && (sRewardAd != null
                || !TextUtils.isEmpty(sRewardAdId)
                || sRewardLoading
                || sRewardShowing)) {
            Log.i(TAG, reason);
        }
        sRewardAd = null;
        sRewardAdId = null;
        sRewardLoading = false;
        sRewardShowing = false;
    }

    /**
     * Public rotated requests always consume the rotation preference.
     */
    private static void requestPreferredFullscreenAd(final UnityPlayerActivity activity,
                                                     final String nativeAdId,
                                                     final String fallbackInterstitialAdId,
                                                     final boolean wuchu) {
        requestPreferredFullscreenAd(activity, nativeAdId, fallbackInterstitialAdId, wuchu, true);
    }

    /**
     * Shared by rotated requests and by the native fallback path. With rotateNextPreference false,
     * native is tried first and the rotation flag is not flipped; a fallback passes a null
     * interstitial id, so a failed fallback native ad does not fall back again.
     */
    private static void requestPreferredFullscreenAd(final UnityPlayerActivity activity,
                                                     final String nativeAdId,
                                                     final String fallbackInterstitialAdId,
                                                     final boolean wuchu,
                                                     final boolean rotateNextPreference) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "原生广告展示失败：当前页面不可用");
                    return;
                }
                // Re-checked on the UI thread because another ad may have started between the
                // public call and this runnable.
                if (isFullscreenAdShowing()) {
                    Log.w(TAG, "全屏广告正在展示中，取消本次轮播广告请求");
                    return;
                }
                // Short-circuit order matters: with rotateNextPreference false the rotation flag
                // is not read or flipped.
                boolean preferNativeFirst = !rotateNextPreference || takeNextFullscreenNativePreference();
                Log.i(TAG, "本次轮播首选广告类型=" + (preferNativeFirst ? "原生" : "插屏"));
                if (!preferNativeFirst) {
                    requestPreferredInterstitialFullscreenAdOnUiThread(
                            activity,
                            nativeAdId,
                            fallbackInterstitialAdId,
                            wuchu
                    );
                    return;
                }
                NativeAd nativeAd;
                boolean shouldShow;
                boolean shouldLoad;
                long loadToken;
                String message;
                try {
                    // prepareNativeAction decides under sNativeLock; the lock is then taken again
                    // to record the pending show, before any load is started below, so the load
                    // callback cannot run before the record exists.
                    NativeRequestAction action = prepareNativeAction(nativeAdId, wuchu);
                    nativeAd = action.nativeAd;
                    shouldShow = action.shouldShow;
                    shouldLoad = action.shouldLoad;
                    loadToken = action.loadToken;
                    message = action.message;
                    synchronized (sNativeLock) {
                        // A cache hit shows now, so any older pending request is cleared and a
                        // load still in flight will only cache its result.
                        if (shouldShow) {
                            clearPreferredNativeRequestLocked();
                        } else if (shouldLoad
                                || (sNativeLoading
                                && TextUtils.equals(sNativeAdId, nativeAdId))) {
                            // A pending show is recorded when this call started a load, or when a
                            // load for the same id is already running; the token ties it to that
                            // load. Example: load 5 is running, so this call records token 5, and
                            // when load 5 delivers, takePreferredNativeRequestLocked(5) matches
                            // and the ad is shown with this fallback id.
                            sPreferredNativeShowPending = true;
                            sPreferredFallbackInterstitialAdId = fallbackInterstitialAdId;
                            sPreferredFullscreenWuchu = wuchu;
                            sPreferredNativeLoadToken = shouldLoad ? loadToken : sNativeLoadToken;
                        }
                    }
                } catch (Exception e) {
                    // A preparation error counts as a native failure and, when a fallback id
                    // exists, goes straight to an interstitial that is shown once loaded.
                    Log.w(TAG, "原生广告请求异常，准备回退插屏广告", e);
                    recordNativeFailure("原生广告请求异常：" + e.getMessage());
                    if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                        requestInterstitialAd(activity, fallbackInterstitialAdId, wuchu, true);
                    }
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                // Exactly one of three paths runs: show the cached ad, start the load (its
                // callback shows it through the pending record), or only log why nothing happened.
                if (shouldShow) {
                    Log.i(TAG, message);
                    showNativeAd(activity, nativeAd, fallbackInterstitialAdId, wuchu);
                } else if (shouldLoad) {
                    loadNativeAd(activity, nativeAdId, loadToken, message);
                } else {
                    Log.i(TAG, message);
                }
            }
        });
    }

    /**
     * Interstitial-first half of the rotation; it is already on the UI thread. Note the parameter
     * order: the native id comes first and is only used as the fallback.
     */
    private static void requestPreferredInterstitialFullscreenAdOnUiThread(
            UnityPlayerActivity activity,
            String fallbackNativeAdId,
            String interstitialAdId,
            boolean wuchu) {
        InterstitialAd interstitialAd;
        boolean shouldShow;
        boolean shouldLoad;
        String message;
        try {
            InterstitialRequestAction action = prepareInterstitialAction(activity, interstitialAdId, wuchu);
            interstitialAd = action.interstitialAd;
            shouldShow = action.shouldShow;
            shouldLoad = action.shouldLoad;
            message = action.message;
            synchronized (sInterstitialLock) {
                // A cached, loaded ad is shown now, so the show-on-load flag and any older pending
                // record are cleared.
                if (shouldShow) {
                    sInterstitialShowWhenLoaded = false;
                    clearPreferredInterstitialRequestLocked();
                } else if (shouldLoad
                        || (sInterstitialLoading && sInterstitialAd == interstitialAd)) {
                    // For a new load, or a load already running on this same instance, the ad is
                    // marked to show on load and the native fallback is recorded against this
                    // instance; onAdLoaded shows it with that fallback and onAdFailed claims the
                    // record to request native.
                    sInterstitialShowWhenLoaded = true;
                    sPreferredInterstitialShowPending = true;
                    sPreferredInterstitialAd = interstitialAd;
                    sPreferredFallbackNativeAdId = fallbackNativeAdId;
                    sPreferredInterstitialWuchu = wuchu;
                }
            }
        } catch (Exception e) {
            // A preparation error counts as an interstitial failure and goes straight to the
            // native fallback.
            Log.w(TAG, "插屏优先广告请求异常，改为请求原生广告", e);
            recordInterstitialFailure("插屏优先广告请求异常：" + e.getMessage());
            requestFallbackNativeAd(activity, fallbackNativeAdId, wuchu, "插屏广告请求异常");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (shouldShow) {
            Log.i(TAG, message);
            showInterstitialAd(activity, interstitialAd, fallbackNativeAdId, wuchu);
        } else if (shouldLoad) {
            loadInterstitialAd(activity, interstitialAd, interstitialAdId, message);
        } else {
            Log.i(TAG, message);
        }
    }

    /**
     * Interstitial used as a fallback after native failed, or with showWhenLoaded false as a plain
     * cache request. It clears any preferred record, so this interstitial failing does not bounce
     * back to native, which ends the fallback chain after one switch.
     */
    private static void requestInterstitialAd(final UnityPlayerActivity activity, final String adId,
                                               final boolean wuchu, final boolean showWhenLoaded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "插屏广告展示失败：当前页面不可用");
                    return;
                }
                InterstitialAd interstitialAd;
                boolean shouldShow;
                boolean shouldLoad;
                String message;
                try {
                    InterstitialRequestAction action = prepareInterstitialAction(activity, adId, wuchu);
                    interstitialAd = action.interstitialAd;
                    shouldShow = action.shouldShow;
                    shouldLoad = action.shouldLoad;
                    message = action.message;
                    synchronized (sInterstitialLock) {
                        if (shouldShow) {
                            sInterstitialShowWhenLoaded = false;
                            clearPreferredInterstitialRequestLocked();
                        } else if (showWhenLoaded
                                && (shouldLoad || (sInterstitialLoading && sInterstitialAd == interstitialAd))) {
                            sInterstitialShowWhenLoaded = true;
                            clearPreferredInterstitialRequestLocked();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "插屏广告请求异常", e);
                    recordInterstitialFailure("插屏广告请求异常：" + e.getMessage());
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                if (shouldShow) {
                    Log.i(TAG, message);
                    // Shown without a native fallback id, so a show problem here ends the chain.
                    showInterstitialAd(activity, interstitialAd);
                    return;
                }
                if (shouldLoad) {
                    loadInterstitialAd(activity, interstitialAd, adId, message);
                } else {
                    Log.i(TAG, message);
                }
            }
        });
    }

    /**
     * Show with no fallback; a failure only gets logged and counted.
     */
    private static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd) {
        showInterstitialAd(activity, interstitialAd, null, false);
    }

    /**
     * An unloaded or stale instance falls back to native right away; when a rewarded or native ad
     * is up it returns without falling back. The showing flag is set before show() and is cleared
     * by the close callback through preloadNextInterstitial, or by the exception path.
     */
    private static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd,
                                           String fallbackNativeAdId, boolean fallbackWuchu) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            Log.w(TAG, "插屏广告未完成加载，暂不展示");
            requestFallbackNativeAd(activity, fallbackNativeAdId, fallbackWuchu, "插屏广告未完成加载");
            return;
        }
        if (isRewardAdShowing() || isNativeAdShowing()) {
            Log.w(TAG, "当前有其他全屏广告在展示，取消插屏广告展示");
            return;
        }
        boolean staleAd;
        synchronized (sInterstitialLock) {
            // Staleness is worked out first, but a show already in progress is reported first and
            // returns without a fallback.
            staleAd = sInterstitialAd != interstitialAd;
            if (sInterstitialShowing) {
                Log.w(TAG, "插屏广告正在展示中，忽略重复展示请求");
                return;
            }
            if (!staleAd) {
                sInterstitialShowing = true;
            }
        }
        if (staleAd) {
            Log.w(TAG, "当前插屏广告实例已失效，取消展示");
            requestFallbackNativeAd(activity, fallbackNativeAdId, fallbackWuchu, "插屏广告实例已失效");
            return;
        }
        try {
            hideBannerForFullscreenAd("插屏广告即将展示，先临时隐藏横幅广告");
            // Show returns immediately; the close is reported later to the AdListener built in
            // buildInterstitialAd.
            interstitialAd.show(activity);
        } catch (Exception e) {
            synchronized (sInterstitialLock) {
                if (sInterstitialAd == interstitialAd) {
                    sInterstitialShowing = false;
                }
            }
            recordInterstitialFailure("插屏广告展示异常：" + e.getMessage());
            Log.w(TAG, "插屏广告展示异常", e);
            restoreBannerAfterFullscreenAd("插屏广告展示异常，准备恢复横幅广告");
            requestFallbackNativeAd(activity, fallbackNativeAdId, fallbackWuchu, "插屏广告展示异常");
        }
    }

    /**
     * Uses whichever game activity is current; only the preload and reload-after-close paths use
     * this overload.
     */
    private static void loadInterstitialAd(InterstitialAd interstitialAd, String adId, String message) {
        loadInterstitialAd(getHostActivity(), interstitialAd, adId, message);
    }

    private static void loadInterstitialAd(Activity activity, InterstitialAd interstitialAd,
                                           String adId, String message) {
        if (interstitialAd == null) {
            Log.w(TAG, "插屏广告实例为空，无法加载");
            // A null instance claims only a pending preferred record whose instance is also null,
            // and falls back to native with it if found.
            requestFallbackNativeAd(activity, takePreferredInterstitialRequest(null), "插屏广告实例为空");
            return;
        }
        try {
            Log.i(TAG, message + "，广告位ID=" + adId);
            AdParam adParam = new AdParam.Builder().build();
            // The result arrives later on the instance's AdListener from buildInterstitialAd,
            // which shows, caches or falls back.
            interstitialAd.loadAd(adParam);
        } catch (Exception e) {
            // The preferred record is claimed before recordInterstitialFailure, because that call
            // clears the record and the native fallback id would be lost.
            PreferredNativeFallbackRequest fallbackRequest = takePreferredInterstitialRequest(interstitialAd);
            recordInterstitialFailure("插屏广告加载异常：" + e.getMessage());
            Log.w(TAG, "插屏广告加载异常", e);
            restoreBannerAfterFullscreenAd("插屏广告加载异常，准备恢复横幅广告");
            requestFallbackNativeAd(activity, fallbackRequest, "插屏广告加载异常");
        }
    }

    /**
     * Preloads through prepareInterstitialAction with wuchu false; any outcome other than starting
     * a load (cached, loading or showing) only logs.
     */
    private static void ensureInterstitialPreloaded(final UnityPlayerActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "插屏广告预加载失败：当前页面不可用");
                    return;
                }
                try {
                    InterstitialRequestAction action = prepareInterstitialAction(activity, adId);
                    if (action.shouldLoad) {
                        loadInterstitialAd(action.interstitialAd, adId, "主动预加载插屏广告");
                    } else {
                        Log.i(TAG, "插屏广告缓存已就绪，无需重复预加载");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "插屏广告预加载异常", e);
                    recordInterstitialFailure("插屏广告预加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * A load started here records no pending show, so the loaded ad just waits in the cache.
     */
    private static void ensureNativePreloaded(final UnityPlayerActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "原生广告预加载失败：当前页面不可用");
                    return;
                }
                try {
                    NativeRequestAction action = prepareNativeAction(adId);
                    if (action.shouldLoad) {
                        loadNativeAd(activity, adId, action.loadToken, "主动预加载原生广告");
                    } else {
                        Log.i(TAG, "原生广告缓存已就绪，无需重复预加载");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "原生广告预加载异常", e);
                    recordNativeFailure("原生广告预加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * A null or stale ad falls back to the interstitial right away; when a rewarded or
     * interstitial ad is up it returns without falling back. The showing flag is set under
     * sNativeLock before the view is attached.
     */
    private static void showNativeAd(UnityPlayerActivity activity, NativeAd nativeAd,
                                      String fallbackInterstitialAdId, boolean fallbackWuchu) {
        if (nativeAd == null) {
            Log.w(TAG, "原生广告未完成加载，暂不展示");
            requestFallbackInterstitialAd(activity, fallbackInterstitialAdId, fallbackWuchu, "原生广告未完成加载");
            return;
        }
        if (isRewardAdShowing() || isInterstitialAdShowing()) {
            Log.w(TAG, "当前有其他全屏广告在展示，取消原生广告展示");
            return;
        }
        boolean staleAd;
        synchronized (sNativeLock) {
            staleAd = sNativeAd != nativeAd;
            if (sNativeShowing) {
                Log.w(TAG, "原生广告正在展示中，忽略重复展示请求");
                return;
            }
            if (!staleAd) {
                sNativeShowing = true;
            }
        }
        if (staleAd) {
            Log.w(TAG, "当前原生广告实例已失效，取消展示");
            requestFallbackInterstitialAd(activity, fallbackInterstitialAdId, fallbackWuchu, "原生广告实例已失效");
            return;
        }
        try {
            hideBannerForFullscreenAd("原生广告即将展示，先临时隐藏横幅广告");
            // attachNativeToRoot throws when the content root or the template view is missing; the
            // catch removes any half-built container, restores the banner and falls back to the
            // interstitial.
            attachNativeToRoot(activity, nativeAd);
            Log.i(TAG, "原生广告已展示");
        } catch (Exception e) {
            synchronized (sNativeLock) {
                if (sNativeAd == nativeAd) {
                    sNativeShowing = false;
                }
            }
            recordNativeFailure("原生广告展示异常：" + e.getMessage());
            Log.w(TAG, "原生广告展示异常", e);
            removeNativeContainer(activity);
            restoreBannerAfterFullscreenAd("原生广告展示异常，准备恢复横幅广告");
            requestFallbackInterstitialAd(activity, fallbackInterstitialAdId, fallbackWuchu, "原生广告展示异常");
        }
    }

    /**
     * Starts one native load tagged with loadToken. The loaded listener stores the ad only if the
     * token and id are still current, and shows it when a pending preferred request for this token
     * exists; the failure listener counts the failure and falls back to the interstitial recorded
     * for this token.
     */
    private static void loadNativeAd(final Activity activity, final String adId,
                                     final long loadToken, String message) {
        try {
            Log.i(TAG, message + "，广告位ID=" + adId);
            NativeAdLoader.Builder builder = new NativeAdLoader.Builder(activity, adId);
            builder.setNativeAdLoadedListener(new NativeAd.NativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    PreferredInterstitialFallbackRequest fallbackRequest = null;
                    synchronized (sNativeLock) {
                        // An outdated load's ad is destroyed here because no field will ever
                        // reference it, and current state is left alone.
                        if (loadToken != sNativeLoadToken || !TextUtils.equals(sNativeAdId, adId)) {
                            if (nativeAd != null) {
                                nativeAd.destroy();
                            }
                            return;
                        }
                        // Any older cached ad is destroyed before the new one replaces it.
                        releaseNativeAdLocked();
                        sNativeAd = nativeAd;
                        sNativeLoading = false;
                        sNativeFailCount = 0;
                        sNativeCreateTimeMs = SystemClock.elapsedRealtime();
                        // Claimed under the same lock as the store, so only this callback can act
                        // on the pending request.
                        fallbackRequest = takePreferredNativeRequestLocked(loadToken);
                    }
                    // showNativeAd needs a UnityPlayerActivity; with any other activity, or with
                    // no pending request, the ad only stays cached.
                    if (fallbackRequest != null && activity instanceof UnityPlayerActivity) {
                        final UnityPlayerActivity unityActivity = (UnityPlayerActivity) activity;
                        final PreferredInterstitialFallbackRequest finalFallbackRequest = fallbackRequest;
                        unityActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "原生广告加载成功，准备展示");
                                showNativeAd(unityActivity, nativeAd,
                                        finalFallbackRequest.interstitialAdId,
                                        finalFallbackRequest.wuchu);
                            }
                        });
                        return;
                    }
                    Log.i(TAG, "原生广告加载成功，等待下次直接展示");
                }
            });
            builder.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "原生广告素材加载流程完成");
                }

                @Override
                public void onAdFailed(int errorCode) {
                    Log.w(TAG, "原生广告加载失败，错误码：" + errorCode);
                    // Claimed before recording the failure, since the third failure resets native
                    // state and would clear the pending record.
                    PreferredInterstitialFallbackRequest fallbackRequest = takePreferredNativeRequest(loadToken);
                    // Passing the token makes the failure of an outdated load a no-op in
                    // recordNativeFailure.
                    recordNativeFailure("原生广告加载失败，错误码：" + errorCode, loadToken);
                    restoreBannerAfterFullscreenAd("原生广告加载失败，准备恢复横幅广告");
                    requestFallbackInterstitialAd(activity, fallbackRequest, "原生广告加载失败");
                }
            });
            // Video creatives start muted; the loader asks for several images and uses the
            // configured choices position.
            VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdConfiguration adConfiguration = new NativeAdConfiguration.Builder()
                    .setChoicesPosition(2)
                    .setVideoConfiguration(videoConfiguration)
                    .setRequestMultiImages(true)
                    .build();
            NativeAdLoader adLoader = builder.setNativeAdOptions(adConfiguration).build();
            AdParam adParam = new AdParam.Builder().build();
            adLoader.loadAd(adParam);
        } catch (Exception e) {
            // A synchronous error while building or starting the loader is handled like a failed
            // load for this token.
            PreferredInterstitialFallbackRequest fallbackRequest = takePreferredNativeRequest(loadToken);
            recordNativeFailure("原生广告加载异常：" + e.getMessage(), loadToken);
            Log.w(TAG, "原生广告加载异常", e);
            restoreBannerAfterFullscreenAd("原生广告加载异常，准备恢复横幅广告");
            requestFallbackInterstitialAd(activity, fallbackRequest, "原生广告加载异常");
        }
    }

    private static PreferredInterstitialFallbackRequest takePreferredNativeRequest(long loadToken) {
        synchronized (sNativeLock) {
            return takePreferredNativeRequestLocked(loadToken);
        }
    }

    /**
     * Caller holds sNativeLock. Returns the fallback only when a show is pending for exactly this
     * token, then clears it so no other callback can act on it.
     */
    private static PreferredInterstitialFallbackRequest takePreferredNativeRequestLocked(long loadToken) {
        if (!sPreferredNativeShowPending || sPreferredNativeLoadToken != loadToken) {
            return null;
        }
        PreferredInterstitialFallbackRequest request = new PreferredInterstitialFallbackRequest(
                sPreferredFallbackInterstitialAdId,
                sPreferredFullscreenWuchu
        );
        clearPreferredNativeRequestLocked();
        return request;
    }

    private static void clearPreferredNativeRequestLocked() {
        sPreferredNativeShowPending = false;
        sPreferredFallbackInterstitialAdId = null;
        sPreferredFullscreenWuchu = false;
        sPreferredNativeLoadToken = 0L;
    }

    /**
     * Same claim-once pattern as the native one, keyed by instance identity instead of a load
     * token.
     */
    private static PreferredNativeFallbackRequest takePreferredInterstitialRequest(InterstitialAd interstitialAd) {
        synchronized (sInterstitialLock) {
            if (!sPreferredInterstitialShowPending || sPreferredInterstitialAd != interstitialAd) {
                return null;
            }
            PreferredNativeFallbackRequest request = new PreferredNativeFallbackRequest(
                    sPreferredFallbackNativeAdId,
                    sPreferredInterstitialWuchu
            );
            clearPreferredInterstitialRequestLocked();
            return request;
        }
    }

    private static void clearPreferredInterstitialRequestLocked() {
        sPreferredInterstitialShowPending = false;
        sPreferredInterstitialAd = null;
        sPreferredFallbackNativeAdId = null;
        sPreferredInterstitialWuchu = false;
    }

    /**
     * Fallback to an interstitial that is shown once loaded; an empty id ends the chain, which is
     * how fallbacks started from a fallback stop.
     */
    private static void requestFallbackInterstitialAd(UnityPlayerActivity activity, String adId,
                                                      boolean wuchu, String reason) {
        if (activity == null || TextUtils.isEmpty(adId)) {
            return;
        }
        Log.i(TAG, reason + "，开始请求插屏广告作为回退");
        requestInterstitialAd(activity, adId, wuchu, true);
    }

    /**
     * Used by load callbacks where the claimed record may be null or the activity generic; both
     * cases end quietly.
     */
    private static void requestFallbackInterstitialAd(Activity activity,
                                                      PreferredInterstitialFallbackRequest fallbackRequest,
                                                      String reason) {
        if (!(activity instanceof UnityPlayerActivity) || fallbackRequest == null) {
            return;
        }
        requestFallbackInterstitialAd(
                (UnityPlayerActivity) activity,
                fallbackRequest.interstitialAdId,
                fallbackRequest.wuchu,
                reason
        );
    }

    /**
     * Fallback to native without touching the rotation and with no interstitial fallback after it.
     */
    private static void requestFallbackNativeAd(UnityPlayerActivity activity, String adId,
                                                 boolean wuchu, String reason) {
        if (activity == null || TextUtils.isEmpty(adId)) {
            return;
        }
        Log.i(TAG, reason + "，开始请求原生广告作为回退");
        requestPreferredFullscreenAd(activity, adId, null, wuchu, false);
    }

    private static void requestFallbackNativeAd(Activity activity, String adId,
                                                boolean wuchu, String reason) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        requestFallbackNativeAd((UnityPlayerActivity) activity, adId, wuchu, reason);
    }

    private static void requestFallbackNativeAd(Activity activity,
                                                PreferredNativeFallbackRequest fallbackRequest,
                                                String reason) {
        if (!(activity instanceof UnityPlayerActivity) || fallbackRequest == null) {
            return;
        }
        requestFallbackNativeAd(
                (UnityPlayerActivity) activity,
                fallbackRequest.nativeAdId,
                fallbackRequest.wuchu,
                reason
        );
    }

    private static void requestBannerAd(UnityPlayerActivity activity, String adId) {
        requestBannerAd(activity, buildBannerRequest(adId, BANNER_POSITION_BOTTOM, false));
    }

    /**
     * On the UI thread, asks prepareBannerAction what to do and loads only when it says so;
     * exceptions while preparing are logged and dropped.
     */
    private static void requestBannerAd(final UnityPlayerActivity activity, final AdStateRequest request) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "Banner request failed: activity unavailable");
                    return;
                }
                BannerView bannerView;
                boolean shouldLoad;
                String message;
                try {
                    BannerRequestAction action = prepareBannerAction(activity, request);
                    bannerView = action.bannerView;
                    shouldLoad = action.shouldLoad;
                    message = action.message;
                } catch (Exception e) {
                    Log.w(TAG, "Banner request error", e);
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                if (!shouldLoad) {
                    Log.i(TAG, message);
                    return;
                }
                loadBannerAd(bannerView, request.adId, message);
            }
        });
    }

    /**
     * Re-checks the 30-second throttle at load time, then marks the banner loading; the BannerView
     * listener from buildBannerView clears the flags when the load ends.
     */
    private static void loadBannerAd(BannerView bannerView, String adId, String message) {
        if (bannerView == null) {
            Log.w(TAG, "Banner view is null, skip load");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long remaining = getBannerRequestRemainingMs(now);
        if (remaining > 0) {
            Log.i(TAG, buildBannerThrottleMessage(remaining));
            return;
        }
        try {
            // The time is stamped before loadAd, so a load that fails still holds off the next
            // one. Example: a load at 100,000 ms makes a request at 115,000 ms wait 15,000 ms
            // more, reported as about 15 seconds.
            sLastBannerLoadTimeMs = now;
            sBannerLoading = true;
            sBannerLoaded = false;
            Log.i(TAG, message + "，广告位ID=" + adId + "，自动刷新=" + BANNER_REFRESH_SECONDS + "秒");
            AdParam adParam = new AdParam.Builder().build();
            bannerView.loadAd(adParam);
        } catch (Exception e) {
            sBannerLoading = false;
            Log.w(TAG, "Banner load error", e);
        }
    }

    /**
     * While a fullscreen ad shows it only records the request as pending. Otherwise a different id
     * destroys the old view, pending restore state is cleared, and the view is created or
     * reattached at the requested position; for an existing view the result is no load when
     * loading, loaded or throttled, else a reload.
     */
    private static BannerRequestAction prepareBannerAction(Activity activity, AdStateRequest request) {
        String adId = request.adId;
        String position = request.position;
        if (isFullscreenAdShowing()) {
            sBannerRestorePending = true;
            sPendingBannerAdId = adId;
            sPendingBannerPosition = position;
            sPendingBannerWuchu = request.wuchu;
            return new BannerRequestAction(null, false, "全屏广告展示中，已记录横幅广告请求，待结束后恢复显示");
        }
        // The view is bound to one ad id through setAdId, so a new id needs a new view.
        if (!TextUtils.equals(sBannerAdId, adId)) {
            destroyBannerView();
        }
        sBannerHiddenForFullscreen = false;
        sBannerRestorePending = false;
        sBannerRestoreRetryScheduled = false;
        sBannerRestoreRetryCount = 0;
        sPendingBannerAdId = null;
        sPendingBannerPosition = BANNER_POSITION_BOTTOM;
        sPendingBannerWuchu = false;
        sBannerPosition = position;
        synchronized (sBannerLock) {
            sBannerWuchu = request.wuchu;
        }
        if (sBannerView == null) {
            sBannerView = buildBannerView(activity, adId);
            sBannerAdId = adId;
            attachBannerToRoot(activity, sBannerView, position);
            return new BannerRequestAction(sBannerView, true, "首次创建横幅广告视图，开始加载");
        }
        // Reattaching even when no load follows applies a changed position to the existing banner.
        attachBannerToRoot(activity, sBannerView, position);
        if (sBannerLoading) {
            return new BannerRequestAction(sBannerView, false, "横幅广告正在加载中，忽略重复请求");
        }
        if (sBannerLoaded) {
            return new BannerRequestAction(sBannerView, false, "复用已加载的横幅广告视图，不重复请求");
        }
        long remaining = getBannerRequestRemainingMs(SystemClock.elapsedRealtime());
        if (remaining > 0) {
            return new BannerRequestAction(sBannerView, false, buildBannerThrottleMessage(remaining));
        }
        return new BannerRequestAction(sBannerView, true, "复用横幅广告视图，重新发起加载");
    }

    /**
     * The view is built with the 360x57 size that matches BANNER_WIDTH_DP/BANNER_HEIGHT_DP. Its
     * listener keeps sBannerLoading and sBannerLoaded in step with load results, which
     * prepareBannerAction and the close cooldown rely on.
     */
    private static BannerView buildBannerView(Activity activity, final String adId) {
        BannerView bannerView = new BannerView(activity);
        bannerView.setAdId(adId);
        bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
        bannerView.setBannerRefresh(BANNER_REFRESH_SECONDS);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                sBannerLoading = false;
                sBannerLoaded = true;
                Log.i(TAG, "横幅广告加载成功：" + adId);
            }

            @Override
            public void onAdFailed(int errorCode) {
                sBannerLoading = false;
                sBannerLoaded = false;
                Log.w(TAG, "横幅广告加载失败：" + adId + "，错误码=" + errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "Banner opened");
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "Banner clicked");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "Banner closed");
                // A close counts toward the banner cooldown only for a loaded banner that was not
                // requested with wuchu.
                if (shouldRecordBannerClose()) {
                    recordBannerCloseTime();
                }
            }
        });
        return bannerView;
    }

    private static NativeRequestAction prepareNativeAction(String adId) {
        return prepareNativeAction(adId, false);
    }

    /**
     * Under sNativeLock, checked in order: a native ad already showing means nothing to do; a
     * cached, valid ad for this id is shown; a load already running for this id is left alone;
     * otherwise a new load with a fresh token starts. An id change, three failures or an expired
     * instance first resets state; otherwise the same id just starts a new load.
     */
    private static NativeRequestAction prepareNativeAction(String adId, boolean wuchu) {
        synchronized (sNativeLock) {
            if (sNativeShowing) {
                return new NativeRequestAction(sNativeAd, false, false, 0L, "原生广告正在展示中，本次不重复处理");
            }
            // A cached ad counts as valid only for the same id, with fewer than 3 failures and
            // less than an hour old.
            if (sNativeAd != null && TextUtils.equals(sNativeAdId, adId)
                    && sNativeFailCount < INTERSTITIAL_MAX_FAIL_COUNT && !isNativeExpiredLocked()) {
                sNativeWuchu = wuchu;
                return new NativeRequestAction(sNativeAd, true, false, 0L, "命中已缓存的原生广告，直接展示");
            }
            if (sNativeLoading && TextUtils.equals(sNativeAdId, adId)) {
                sNativeWuchu = wuchu;
                return new NativeRequestAction(null, false, false, 0L, "原生广告正在加载中，本次不重复发起");
            }
            boolean recreate = !TextUtils.equals(sNativeAdId, adId)
                    || sNativeFailCount >= INTERSTITIAL_MAX_FAIL_COUNT
                    || isNativeExpiredLocked();
            String message = recreate ? "已创建新的原生广告实例，开始加载" : "复用原生广告实例，开始重新加载";
            if (recreate) {
                // The reset itself increases the token, and the increment below raises it again.
                // Example: token 4 becomes 5 in the reset and 6 for the new load, so callbacks of
                // load 4 no longer match.
                resetNativeStateLocked("原生广告缓存失效，准备重建实例");
            }
            sNativeAdId = adId;
            // Set at load start so expiry also applies to a load that never returns;
            // onNativeAdLoaded overwrites it with the delivery time.
            sNativeCreateTimeMs = SystemClock.elapsedRealtime();
            sNativeLoading = true;
            sNativeWuchu = wuchu;
            long loadToken = ++sNativeLoadToken;
            return new NativeRequestAction(null, false, true, loadToken, message);
        }
    }

    private static InterstitialRequestAction prepareInterstitialAction(Activity activity, String adId) {
        return prepareInterstitialAction(activity, adId, false);
    }

    /**
     * Under sInterstitialLock, checked in order: rebuild if missing, id changed, 3 failures or
     * expired; nothing if showing; show if loaded; nothing if loading; otherwise reload the same
     * instance. In every case other than showing, the wuchu flag of the instance is set to this
     * request's value.
     */
    private static InterstitialRequestAction prepareInterstitialAction(Activity activity, String adId,
                                                                       boolean wuchu) {
        synchronized (sInterstitialLock) {
            if (shouldRecreateInterstitialLocked(adId)) {
                resetInterstitialStateLocked("插屏广告缓存失效，准备重建实例");
                // The instance's listener keeps the activity given here and uses it for later
                // shows and fallbacks.
                sInterstitialAd = buildInterstitialAd(activity, adId);
                sInterstitialAdId = adId;
                sInterstitialCreateTimeMs = SystemClock.elapsedRealtime();
                sInterstitialLoading = true;
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, false, true, "已创建新的插屏广告实例，开始加载");
            }
            if (sInterstitialShowing) {
                return new InterstitialRequestAction(sInterstitialAd, false, false, "插屏广告正在展示中，本次不重复处理");
            }
            if (sInterstitialAd != null && sInterstitialAd.isLoaded()) {
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, true, false, "命中已缓存的插屏广告，直接展示");
            }
            if (sInterstitialLoading) {
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, false, false, "插屏广告正在加载中，本次不重复发起");
            }
            sInterstitialLoading = true;
            sInterstitialWuchu = wuchu;
            return new InterstitialRequestAction(sInterstitialAd, false, true, "复用插屏广告实例，开始重新加载");
        }
    }

    /**
     * Creates an interstitial whose listener ignores callbacks from instances that were replaced.
     * On load it either shows at once (with a native fallback when a preferred record belongs to
     * it) or caches; on failure it falls back to native; on close it records the cooldown, reloads
     * and restores the banner.
     */
    private static InterstitialAd buildInterstitialAd(final Activity activity, final String adId) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId(adId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                boolean showWhenLoaded;
                PreferredNativeFallbackRequest fallbackRequest = null;
                synchronized (sInterstitialLock) {
                    if (sInterstitialAd != interstitialAd) {
                        return;
                    }
                    sInterstitialLoading = false;
                    sInterstitialFailCount = 0;
                    // The show-on-load flag is taken and cleared in one step, so one load shows
                    // the ad at most once.
                    showWhenLoaded = sInterstitialShowWhenLoaded;
                    sInterstitialShowWhenLoaded = false;
                    // The native fallback is used only when the preferred record was made for this
                    // very instance.
                    if (showWhenLoaded && sPreferredInterstitialShowPending
                            && sPreferredInterstitialAd == interstitialAd) {
                        fallbackRequest = new PreferredNativeFallbackRequest(
                                sPreferredFallbackNativeAdId,
                                sPreferredInterstitialWuchu
                        );
                        clearPreferredInterstitialRequestLocked();
                    }
                }
                if (showWhenLoaded) {
                    final PreferredNativeFallbackRequest finalFallbackRequest = fallbackRequest;
                    // The show runs on the activity's UI thread, where the other show paths also
                    // run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalFallbackRequest != null && !TextUtils.isEmpty(finalFallbackRequest.nativeAdId)) {
                                Log.i(TAG, "插屏广告加载成功，准备展示；失败后回退原生广告");
                                showInterstitialAd(activity, interstitialAd,
                                        finalFallbackRequest.nativeAdId,
                                        finalFallbackRequest.wuchu);
                            } else {
                                Log.i(TAG, "插屏广告加载成功，准备作为原生广告失败后的回退展示");
                                showInterstitialAd(activity, interstitialAd);
                            }
                        }
                    });
                    return;
                }
                Log.i(TAG, "插屏广告加载成功，等待下次直接展示");
            }

            @Override
            public void onAdFailed(int errorCode) {
                Log.w(TAG, "插屏广告加载失败，错误码：" + errorCode);
                // Claimed before recordInterstitialFailure clears the record; passing the instance
                // makes failures of replaced instances no-ops.
                PreferredNativeFallbackRequest fallbackRequest = takePreferredInterstitialRequest(interstitialAd);
                recordInterstitialFailure("插屏广告加载失败，错误码：" + errorCode, interstitialAd);
                restoreBannerAfterFullscreenAd("插屏广告失败，准备恢复横幅广告");
                requestFallbackNativeAd(activity, fallbackRequest, "插屏广告加载失败");
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "插屏广告已打开");
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "插屏广告已点击");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "插屏广告已关闭");
                // Must be checked before preloadNextInterstitial, which clears
                // sInterstitialShowing that this check requires; a close shown with wuchu does not
                // start the cooldown.
                if (shouldRecordInterstitialClose(interstitialAd)) {
                    recordNativeInterstitialCloseTime();
                }
                preloadNextInterstitial(interstitialAd, adId);
                restoreBannerAfterFullscreenAd("插屏广告已关闭，准备恢复横幅广告");
            }
        });
        return interstitialAd;
    }

    /**
     * After a close, clears show and pending state and the failure count, then either resets the
     * expired or re-targeted instance so the next request rebuilds it, or marks it loading and
     * reloads it outside the lock.
     */
    private static void preloadNextInterstitial(InterstitialAd interstitialAd, String adId) {
        synchronized (sInterstitialLock) {
            if (sInterstitialAd != interstitialAd) {
                return;
            }
            sInterstitialShowing = false;
            sInterstitialLoading = false;
            sInterstitialShowWhenLoaded = false;
            clearPreferredInterstitialRequestLocked();
            sInterstitialFailCount = 0;
            if (isInterstitialExpiredLocked()) {
                resetInterstitialStateLocked("插屏广告实例已超过1小时，等待下次请求时重建");
                return;
            }
            // The stored id is compared with the id the instance's listener was built with.
            if (!TextUtils.equals(sInterstitialAdId, adId)) {
                resetInterstitialStateLocked("插屏广告位已变化，等待下次请求时重建");
                return;
            }
            sInterstitialLoading = true;
        }
        loadInterstitialAd(interstitialAd, adId, "插屏广告已关闭，开始预加载下一次广告");
    }

    /**
     * With no instance given, the failure is always counted against the current state.
     */
    private static void recordInterstitialFailure(String reason) {
        recordInterstitialFailure(reason, null);
    }

    /**
     * Clears loading, showing and pending flags and counts the failure. Example: failures 1 and 2
     * are logged with their count; the 3rd resets the state, which sets the count back to 0 and
     * drops the instance so the next request builds a new one.
     */
    private static void recordInterstitialFailure(String reason, InterstitialAd interstitialAd) {
        boolean reachedLimit;
        int failCount;
        synchronized (sInterstitialLock) {
            if (interstitialAd != null && sInterstitialAd != interstitialAd) {
                return;
            }
            sInterstitialLoading = false;
            sInterstitialShowing = false;
            sInterstitialShowWhenLoaded = false;
            clearPreferredInterstitialRequestLocked();
            failCount = ++sInterstitialFailCount;
            reachedLimit = failCount >= INTERSTITIAL_MAX_FAIL_COUNT;
            if (reachedLimit) {
                resetInterstitialStateLocked("插屏广告失败达到3次，等待下次请求时重建");
            }
        }
        if (reachedLimit) {
            Log.w(TAG, reason + "，失败次数已达上限");
            return;
        }
        Log.w(TAG, reason + "，当前失败次数=" + failCount);
    }

    /**
     * Token 0 skips the outdated-load check, for failures not tied to a load.
     */
    private static void recordNativeFailure(String reason) {
        recordNativeFailure(reason, 0L);
    }

    /**
     * Any counted failure destroys the cached native ad and clears its time, so the next request
     * has to load again; the third failure also drops the id.
     */
    private static void recordNativeFailure(String reason, long loadToken) {
        boolean reachedLimit;
        int failCount;
        synchronized (sNativeLock) {
            // A positive token that no longer matches belongs to an outdated load
            if (loadToken > 0L && loadToken != sNativeLoadToken) {
                return;
            }
            sNativeLoading = false;
            sNativeShowing = false;
            releaseNativeAdLocked();
            sNativeCreateTimeMs = 0L;
            failCount = ++sNativeFailCount;
            reachedLimit = failCount >= INTERSTITIAL_MAX_FAIL_COUNT;
            if (reachedLimit) {
                resetNativeStateLocked("原生广告失败达到3次，等待下次请求时重建");
            }
        }
        if (reachedLimit) {
            Log.w(TAG, reason + "，失败次数已达上限");
            return;
        }
        Log.w(TAG, reason + "，当前失败次数=" + failCount);
    }

    /**
     * The reasons that force a new interstitial instance rather than reusing the current one.
     */
    private static boolean shouldRecreateInterstitialLocked(String adId) {
        return sInterstitialAd == null
                || !TextUtils.equals(sInterstitialAdId, adId)
                || sInterstitialFailCount >= INTERSTITIAL_MAX_FAIL_COUNT
                || isInterstitialExpiredLocked();
    }

    /**
     * A time of 0 means unset and never expires. Example: created at 1,000,000 ms of uptime, it
     * counts as expired from 4,600,000 ms on.
     */
    private static boolean isNativeExpiredLocked() {
        return sNativeCreateTimeMs > 0L
                && SystemClock.elapsedRealtime() - sNativeCreateTimeMs >= INTERSTITIAL_RECREATE_INTERVAL_MS;
    }

    private static boolean isInterstitialExpiredLocked() {
        return sInterstitialCreateTimeMs > 0L
                && SystemClock.elapsedRealtime() - sInterstitialCreateTimeMs >= INTERSTITIAL_RECREATE_INTERVAL_MS;
    }

    private static void resetInterstitialState(String reason) {
        synchronized (sInterstitialLock) {
            resetInterstitialStateLocked(reason);
        }
    }

    /**
     * The view is removed after the lock is released; only state changes happen under the lock.
     */
    private static void resetNativeState(Activity activity, String reason) {
        synchronized (sNativeLock) {
            resetNativeStateLocked(reason);
        }
        removeNativeContainer(activity);
    }

    /**
     * Callers must hold sInterstitialLock; the reason is logged only when there was state to
     * clear.
     */
    private static void resetInterstitialStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason) && (sInterstitialAd != null
                || !TextUtils.isEmpty(sInterstitialAdId)
                || sInterstitialLoading
                || sInterstitialShowing
                || sInterstitialFailCount > 0)) {
            Log.i(TAG, reason);
        }
        sInterstitialAd = null;
        sInterstitialAdId = null;
        sInterstitialCreateTimeMs = 0L;
        sInterstitialFailCount = 0;
        sInterstitialLoading = false;
        sInterstitialShowing = false;
        sInterstitialWuchu = false;
        sInterstitialShowWhenLoaded = false;
        clearPreferredInterstitialRequestLocked();
    }

    /**
     * Callers must hold sNativeLock; besides destroying the ad, it clears the pending native
     * record.
     */
    private static void resetNativeStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason) && (sNativeAd != null
                || !TextUtils.isEmpty(sNativeAdId)
                || sNativeLoading
                || sNativeShowing
                || sNativeFailCount > 0)) {
            Log.i(TAG, reason);
        }
        releaseNativeAdLocked();
        sNativeAdId = null;
        sNativeCreateTimeMs = 0L;
        sNativeFailCount = 0;
        sNativeLoading = false;
        sNativeShowing = false;
        sNativeWuchu = false;
        clearPreferredNativeRequestLocked();
        // Invalidate any load still in flight
        sNativeLoadToken++;
    }

    private static void attachBannerToRoot(Activity activity, BannerView bannerView) {
        attachBannerToRoot(activity, bannerView, sBannerPosition);
    }

    /**
     * Removes the banner from its current parent (and that container), removes any leftover tagged
     * container, and wraps the banner in a new container sized to it, pinned top-center for "top"
     * and bottom-center otherwise. Example: at density 2.0 the container is 720 × 114 px. Throws
     * when the content root is missing.
     */
    private static void attachBannerToRoot(Activity activity, BannerView bannerView, String position) {
        detachBannerFromParent(bannerView);
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            throw new IllegalStateException("未找到页面根布局");
        }
        View oldContainer = root.findViewWithTag(BANNER_CONTAINER_TAG);
        if (oldContainer instanceof ViewGroup) {
            root.removeView(oldContainer);
        }
        int baseBannerWidth = dpToPx(activity, BANNER_WIDTH_DP);
        int baseBannerHeight = dpToPx(activity, BANNER_HEIGHT_DP);
        int scaledBannerWidth = Math.max(1, Math.round(baseBannerWidth * BANNER_SCALE_FACTOR));
        int scaledBannerHeight = Math.max(1, Math.round(baseBannerHeight * BANNER_SCALE_FACTOR));
        FrameLayout container = new FrameLayout(activity);
        container.setTag(BANNER_CONTAINER_TAG);
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(baseBannerWidth, baseBannerHeight);
        bannerLayoutParams.gravity = Gravity.CENTER;
        // Pivots sit at the centre so scaling keeps the banner centred in its container; with
        // factor 1 they have no visible effect.
        bannerView.setPivotX(baseBannerWidth / 2f);
        bannerView.setPivotY(baseBannerHeight / 2f);
        bannerView.setScaleX(BANNER_SCALE_FACTOR);
        bannerView.setScaleY(BANNER_SCALE_FACTOR);
        container.addView(bannerView, bannerLayoutParams);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledBannerWidth, scaledBannerHeight);
        layoutParams.gravity = TextUtils.equals(BANNER_POSITION_TOP, position)
                ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        root.addView(container, layoutParams);
    }

    /**
     * The finally block clears all banner fields even if detach or destroy throws, so a broken
     * view is never reused.
     */
    private static void destroyBannerView() {
        if (sBannerView == null) {
            return;
        }
        try {
            detachBannerFromParent(sBannerView);
            sBannerView.destroy();
            Log.i(TAG, "已销毁横幅广告视图");
        } catch (Exception e) {
            Log.w(TAG, "销毁横幅广告视图失败", e);
        } finally {
            sBannerView = null;
            sBannerAdId = null;
            sBannerPosition = BANNER_POSITION_BOTTOM;
            synchronized (sBannerLock) {
                sBannerWuchu = false;
            }
            sBannerLoading = false;
            sBannerLoaded = false;
            resetBannerRestoreState();
        }
    }

    /**
     * The cooldown decision is taken before destroyBannerView, which clears sBannerLoaded and
     * sBannerWuchu that it reads. Clearing the restore state keeps a hidden banner from coming
     * back after the next fullscreen ad.
     */
    private static void hideBannerAd(boolean countCooldown, String reason) {
        boolean shouldRecordClose = countCooldown && shouldRecordBannerClose();
        destroyBannerView();

        resetBannerRestoreState();
        if (shouldRecordClose) {
            recordBannerCloseTime();
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Example: 16 dp at density 3.0 gives 48 px.
     */
    private static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: 32 dp at density 2.0 with factor 1 gives 64 px; the result is at least 1.
     */
    private static int scaleNativeOverlayPx(Activity activity, int dp) {
        return Math.max(1, Math.round(dpToPx(activity, dp) / NATIVE_SCALE_FACTOR));
    }

    /**
     * Example: last load at 100,000 ms and now 110,000 ms gives 20,000 ms left; no earlier load or
     * a gap of 30 s or more gives 0.
     */
    private static long getBannerRequestRemainingMs(long now) {
        if (sLastBannerLoadTimeMs <= 0) {
            return 0L;
        }
        return Math.max(0L, BANNER_MIN_REQUEST_INTERVAL_MS - (now - sLastBannerLoadTimeMs));
    }

    /**
     * Rounds up to whole seconds with a minimum of 1: 15,001 ms becomes (15,001 + 999) / 1,000 =
     * 16.
     */
    private static String buildBannerThrottleMessage(long remaining) {
        return "横幅广告请求间隔不足30秒，已跳过本次请求，约"
                + Math.max(1L, (remaining + 999L) / 1000L) + "秒后可重试";
    }

    /**
     * Builds the medium template view for the ad through the SDK's NativeViewFactory, after
     * logging its creative and interaction types.
     */
    private static View createNativeContentView(NativeAd nativeAd, ViewGroup parent) {
        Log.i(TAG, "原生广告素材类型=" + nativeAd.getCreativeType() + "，交互类型=" + nativeAd.getInteractionType());
        return NativeViewFactory.createMediumAdView(nativeAd, parent);
    }

    /**
     * The "x" button dismisses the native ad and preloads the next one for the same id.
     */
    private static TextView buildNativeCloseView(final Activity activity) {
        TextView closeView = new TextView(activity);
        closeView.setText("x");
        closeView.setTextColor(Color.BLACK);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeView.setGravity(Gravity.CENTER);
        closeView.setBackground(buildNativeCloseBackground(activity));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNativeAd(activity, "用户关闭原生广告", true);
            }
        });
        return closeView;
    }

    private static GradientDrawable buildNativeCloseBackground(Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A mostly opaque white fill with a white 1 dp outline and 8 dp corners, both scaled by
        // scaleNativeOverlayPx.
        drawable.setColor(0xE6FFFFFF);
        drawable.setCornerRadius(scaleNativeOverlayPx(activity, 8));
        drawable.setStroke(scaleNativeOverlayPx(activity, 1), Color.WHITE);
        return drawable;
    }

    /**
     * When the parent is the tagged banner container, the now empty container is removed from its
     * own parent too, so no blank box stays on screen.
     */
    private static void detachBannerFromParent(BannerView bannerView) {
        if (bannerView == null) {
            return;
        }
        ViewGroup parentGroup = (ViewGroup) bannerView.getParent();
        if (parentGroup == null) {
            return;
        }
        parentGroup.removeView(bannerView);
        if (BANNER_CONTAINER_TAG.equals(parentGroup.getTag())) {
            ViewParent grandParent = parentGroup.getParent();
            if (grandParent instanceof ViewGroup) {
                ((ViewGroup) grandParent).removeView(parentGroup);
            }
        }
    }

    /**
     * Acts only while a native ad is shown, so the close button and the dislike callback together
     * dismiss it once. It destroys the ad, removes the view, starts the shared cooldown unless the
     * ad was shown with wuchu, restores the banner, and can preload a new ad for the same id.
     */
    private static void dismissNativeAd(final Activity activity, String reason, boolean preloadNext) {
        String preloadAdId = null;
        boolean shouldRecordClose = false;
        synchronized (sNativeLock) {
            if (!sNativeShowing) {
                return;
            }
            shouldRecordClose = !sNativeWuchu;
            sNativeShowing = false;
            sNativeLoading = false;
            sNativeFailCount = 0;
            sNativeCreateTimeMs = 0L;
            // The id is kept so the preload below can use it; the id field itself is not cleared.
            preloadAdId = sNativeAdId;
            sNativeWuchu = false;
            releaseNativeAdLocked();
        }
        removeNativeContainer(activity);
        if (shouldRecordClose) {
            recordNativeInterstitialCloseTime();
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        restoreBannerAfterFullscreenAd("原生广告已关闭，准备恢复横幅广告");
        if (preloadNext && activity instanceof UnityPlayerActivity && !TextUtils.isEmpty(preloadAdId)
                && !SdkTool.isActivityUnavailable(activity)) {
            ensureNativePreloaded((UnityPlayerActivity) activity, preloadAdId);
        }
    }

    /**
     * Builds a white, clickable container, so touches do not reach the game below, with the
     * template view and a close button in its top-end corner, and adds it centred on the content
     * root. Example width: a 1,080 px screen at density 3.0 has 48 px margins, so 1,080 − 96 = 984
     * px is used instead of 360 dp (1,080 px).
     */
    private static void attachNativeToRoot(final Activity activity, NativeAd nativeAd) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            throw new IllegalStateException("未找到页面根布局");
        }
        removeNativeContainer(activity);
        FrameLayout container = new FrameLayout(activity);
        container.setTag(NATIVE_CONTAINER_TAG);
        container.setBackgroundColor(Color.WHITE);
        container.setClickable(true);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        View adView = createNativeContentView(nativeAd, container);
        if (adView == null) {
            throw new IllegalStateException("原生广告模板创建失败");
        }
        container.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        container.setScaleX(NATIVE_SCALE_FACTOR);
        container.setScaleY(NATIVE_SCALE_FACTOR);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        int cardMargin = dpToPx(activity, NATIVE_CARD_MARGIN_DP);
        layoutParams.leftMargin = cardMargin;
        layoutParams.topMargin = cardMargin;
        layoutParams.rightMargin = cardMargin;
        layoutParams.bottomMargin = cardMargin;
        layoutParams.gravity = Gravity.CENTER;
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int maxAvailableWidth = Math.max(1, screenWidth - cardMargin * 2);
        layoutParams.width = Math.min(dpToPx(activity, NATIVE_CARD_MAX_WIDTH_DP), maxAvailableWidth);
        TextView closeView = buildNativeCloseView(activity);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                scaleNativeOverlayPx(activity, NATIVE_CLOSE_HOT_SIZE_DP),
                scaleNativeOverlayPx(activity, NATIVE_CLOSE_HOT_SIZE_DP)
        );
        int closeMargin = scaleNativeOverlayPx(activity, NATIVE_CLOSE_MARGIN_DP);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = closeMargin;
        closeParams.rightMargin = closeMargin;
        container.addView(closeView, closeParams);
        // A "dislike" from the ad's own menu closes the card the same way the close button does.
        nativeAd.setDislikeAdListener(new DislikeAdListener() {
            @Override
            public void onAdDisliked() {
                dismissNativeAd(activity, "用户关闭原生广告", true);
            }
        });
        root.addView(container, layoutParams);
    }

    private static void removeNativeContainer(Activity activity) {
        if (activity == null) {
            return;
        }
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        View view = root.findViewWithTag(NATIVE_CONTAINER_TAG);
        if (view != null) {
            root.removeView(view);
        }
    }

    /**
     * Callers must hold sNativeLock; a destroy error is logged and the field is still cleared.
     */
    private static void releaseNativeAdLocked() {
        if (sNativeAd == null) {
            return;
        }
        try {
            sNativeAd.destroy();
        } catch (Exception e) {
            Log.w(TAG, "销毁原生广告实例失败", e);
        } finally {
            sNativeAd = null;
        }
    }

    /**
     * Clears the restore bookkeeping without touching the banner view itself.
     */
    private static void resetBannerRestoreState() {
        sBannerHiddenForFullscreen = false;
        sBannerRestorePending = false;
        sBannerRestoreRetryScheduled = false;
        sBannerRestoreRetryCount = 0;
        sPendingBannerAdId = null;
        sPendingBannerPosition = BANNER_POSITION_BOTTOM;
        sPendingBannerWuchu = false;
    }

    /**
     * Default ids come from Constant, chosen by Constant.DEBUG.
     */
    private static String getDefaultNativeAdId() {
        return Constant.DEBUG ? Constant.NativeTestId : Constant.NativeId;
    }

    private static String getDefaultRewardAdId() {
        return Constant.DEBUG ? Constant.RewardTestId : Constant.RewardId;
    }

    private static String getDefaultInterstitialAdId() {
        return Constant.DEBUG ? Constant.InterstitialTestId : Constant.InterstitialId;
    }

    private static String getDefaultBannerAdId() {
        return Constant.DEBUG ? Constant.BannerTestId : Constant.BannerId;
    }

    /**
     * Builds a show request for the restore path with a normalised position.
     */
    private static AdStateRequest buildBannerRequest(String adId, String position, boolean wuchu) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = normalizeBannerPosition(position);
        request.adId = adId;
        request.wuchu = wuchu;
        request.preloadOnly = false;
        return request;
    }

    private static AdStateRequest parseAdStateRequest(String requestJson) {
        return parseAdStateRequest(requestJson, getDefaultBannerAdId(), "bannerAdId", "adId");
    }

    /**
     * Starts from defaults (show, bottom, given default id, wuchu false). Empty input keeps them;
     * decoded text not starting with "{" is taken as the ad id itself; JSON overrides each field
     * that is present, with ad id keys tried in order. Malformed JSON fails in the JSONObject
     * constructor, so all defaults are kept.
     */
    private static AdStateRequest parseAdStateRequest(String requestJson, String defaultAdId, String... adIdKeys) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = defaultAdId;
        request.wuchu = false;
        request.preloadOnly = false;
        if (TextUtils.isEmpty(requestJson)) {
            return request;
        }
        String jsonText = SdkTool.decodeParam(requestJson);
        if (!jsonText.startsWith("{")) {
            if (!TextUtils.isEmpty(jsonText)) {
                request.adId = jsonText;
            }
            return request;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            request.adId = resolveRequestAdId(jsonObject, defaultAdId, adIdKeys);
            request.isShow = jsonObject.optBoolean("isShowBanner", true);
            // A missing or unknown position becomes "bottom".
            request.position = normalizeBannerPosition(jsonObject.optString("bannerPosition"));
            request.wuchu = jsonObject.optBoolean("wuchu", false);
            request.preloadOnly = jsonObject.optBoolean("preloadOnly", jsonObject.optBoolean("isPreload", false));
        } catch (JSONException e) {
            Log.w(TAG, "广告参数解析失败，使用默认参数", e);
        }
        return request;
    }

    /**
     * Reads only "nativeAdId", so a generic "adId" meant for another ad type is not used as the
     * native id.
     */
    private static String resolveNativeAdId(String requestJson) {
        return resolveNativeAdId(parseAdStateRequest(requestJson, getDefaultNativeAdId(), "nativeAdId"));
    }

    /**
     * An empty id or one equal to an interstitial id constant becomes the default native id, so an
     * interstitial slot is never loaded as native.
     */
    private static String resolveNativeAdId(AdStateRequest request) {
        String adId = request == null ? getDefaultNativeAdId() : request.adId;
        if (TextUtils.isEmpty(adId) || TextUtils.equals(adId, Constant.InterstitialId)
                || TextUtils.equals(adId, Constant.InterstitialTestId)) {
            return getDefaultNativeAdId();
        }
        return adId;
    }

    /**
     * Keys are tried in the order given and the first non-empty value wins. Example with keys
     * "nativeAdId", "adId": {"adId":"x"} gives "x", and when both keys are present "nativeAdId"
     * wins.
     */
    private static String resolveRequestAdId(JSONObject jsonObject, String defaultAdId, String... adIdKeys) {
        if (jsonObject == null || adIdKeys == null) {
            return defaultAdId;
        }
        for (String key : adIdKeys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String adId = jsonObject.optString(key);
            if (!TextUtils.isEmpty(adId)) {
                return adId;
            }
        }
        return defaultAdId;
    }

    /**
     * wuchu true skips the check; otherwise a counted banner close in the last 30 seconds blocks
     * the request.
     */
    private static String getBannerRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        synchronized (sBannerLock) {
            long remaining = getRemainingCooldownMs(sBannerLastCloseTimeMs);
            if (remaining <= 0) {
                return null;
            }
            return buildCloseCooldownMessage("横幅", remaining);
        }
    }

    private static String getInterstitialRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    /**
     * Native and interstitial share one close time, so closing either one blocks both for 30
     * seconds.
     */
    private static String getNativeInterstitialRequestBlockMessage() {
        synchronized (sNativeInterstitialCooldownLock) {
            long remaining = getRemainingCooldownMs(sNativeInterstitialLastCloseTimeMs);
            if (remaining <= 0) {
                return null;
            }
            return buildCloseCooldownMessage("插屏/原生", remaining);
        }
    }

    private static void recordBannerCloseTime() {
        synchronized (sBannerLock) {
            sBannerLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    private static void recordNativeInterstitialCloseTime() {
        synchronized (sNativeInterstitialCooldownLock) {
            sNativeInterstitialLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    private static boolean shouldRecordBannerClose() {
        synchronized (sBannerLock) {
            return sBannerLoaded && !sBannerWuchu;
        }
    }

    /**
     * Counts only when the current instance was showing and was not requested with wuchu.
     */
    private static boolean shouldRecordInterstitialClose(InterstitialAd interstitialAd) {
        synchronized (sInterstitialLock) {
            return sInterstitialAd == interstitialAd && sInterstitialShowing && !sInterstitialWuchu;
        }
    }

    /**
     * Example: a close at T and a request at T + 12,000 ms leave 18,000 ms, reported as 18
     * seconds.
     */
    private static long getRemainingCooldownMs(long lastCloseTimeMs) {
        if (lastCloseTimeMs <= 0L) {
            return 0L;
        }
        return Math.max(0L, AD_CLOSE_COOLDOWN_MS - (System.currentTimeMillis() - lastCloseTimeMs));
    }

    private static String buildCloseCooldownMessage(String prefix, long remaining) {
        return prefix + "广告关闭后30秒内不得再次请求，剩余"
                + Math.max(1L, (remaining + 999L) / 1000L) + "秒";
    }

    /**
     * Trimmed and case-insensitive: " TOP " gives "top"; anything else, including null, gives
     * "bottom".
     */
    private static String normalizeBannerPosition(String position) {
        if (TextUtils.isEmpty(position) || !BANNER_POSITION_TOP.equalsIgnoreCase(position.trim())) {
            return BANNER_POSITION_BOTTOM;
        }
        return BANNER_POSITION_TOP;
    }

    private static boolean isNativeAdShowing() {
        synchronized (sNativeLock) {
            return sNativeShowing;
        }
    }

    private static boolean isInterstitialAdShowing() {
        synchronized (sInterstitialLock) {
            return sInterstitialShowing;
        }
    }

    private static boolean isRewardAdShowing() {
        synchronized (sRewardLock) {
            return sRewardShowing;
        }
    }

    private static boolean isFullscreenAdShowing() {
        return isRewardAdShowing() || isInterstitialAdShowing() || isNativeAdShowing();
    }

    /**
     * Acts only on a banner that is attached and has an id. The view is detached but kept, and its
     * id, position and wuchu are recorded so restoreBannerAfterFullscreenAd can reattach it.
     */
    private static void hideBannerForFullscreenAd(String reason) {
        if (sBannerView == null || TextUtils.isEmpty(sBannerAdId) || sBannerView.getParent() == null) {
            return;
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        detachBannerFromParent(sBannerView);
        sBannerHiddenForFullscreen = true;
        sBannerRestorePending = true;
        sBannerRestoreRetryScheduled = false;
        sBannerRestoreRetryCount = 0;
        sPendingBannerAdId = sBannerAdId;
        sPendingBannerPosition = sBannerPosition;
        synchronized (sBannerLock) {
            sPendingBannerWuchu = sBannerWuchu;
        }
        Log.i(TAG, "已临时隐藏横幅广告，等待全屏广告结束后恢复");
    }

    /**
     * No-op unless a restore is pending. On the UI thread it retries later while any fullscreen ad
     * still shows, reattaches the kept view when it matches the pending id, and otherwise clears
     * the pending state and sends a fresh banner request.
     */
    private static void restoreBannerAfterFullscreenAd(String reason) {
        if (!sBannerRestorePending) {
            return;
        }
        final UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            Log.w(TAG, "恢复横幅广告失败：当前页面不可用");
            return;
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "恢复横幅广告失败：当前页面不可用");
                    return;
                }
                if (isFullscreenAdShowing()) {
                    Log.i(TAG, "仍有全屏广告在展示，稍后重试恢复横幅广告");
                    scheduleBannerRestoreRetry(activity);
                    return;
                }
                final String pendingAdId = sPendingBannerAdId;
                final String pendingPosition = sPendingBannerPosition;
                final boolean pendingWuchu = sPendingBannerWuchu;
                // The kept view is reused only when it was hidden for a fullscreen ad and still
                // belongs to the pending id.
                final boolean shouldRestoreExisting = sBannerHiddenForFullscreen
                        && sBannerView != null
                        && !TextUtils.isEmpty(sBannerAdId)
                        && TextUtils.equals(sBannerAdId, pendingAdId);

                if (shouldRestoreExisting) {
                    try {
                        sBannerPosition = normalizeBannerPosition(pendingPosition);
                        synchronized (sBannerLock) {
                            sBannerWuchu = pendingWuchu;
                        }
                        attachBannerToRoot(activity, sBannerView, sBannerPosition);
                    } catch (Exception e) {
                        Log.w(TAG, "恢复原横幅广告显示异常，稍后重试", e);
                        scheduleBannerRestoreRetry(activity);
                        return;
                    }
                    // Restore state is cleared only after a successful reattach, so a failed
                    // attach stays pending for the retry.
                    sBannerHiddenForFullscreen = false;
                    sBannerRestorePending = false;
                    sBannerRestoreRetryScheduled = false;
                    sBannerRestoreRetryCount = 0;
                    sPendingBannerAdId = null;
                    sPendingBannerPosition = BANNER_POSITION_BOTTOM;
                    sPendingBannerWuchu = false;
                    Log.i(TAG, "全屏广告结束，已恢复原横幅广告显示");
                    return;
                }

                // A pending restore without an id has nothing to restore, so it is just cleared.
                if (TextUtils.isEmpty(pendingAdId)) {
                    resetBannerRestoreState();
                    return;
                }
                sBannerHiddenForFullscreen = false;
                sBannerRestorePending = false;
                sBannerRestoreRetryScheduled = false;
                sBannerRestoreRetryCount = 0;
                sPendingBannerAdId = null;
                sPendingBannerPosition = BANNER_POSITION_BOTTOM;
                sPendingBannerWuchu = false;
                Log.i(TAG, "全屏广告结束，开始恢复横幅广告请求，广告位ID=" + pendingAdId);
                // The new request goes through prepareBannerAction and the 30-second throttle but
                // not the close cooldown.
                requestBannerAd(activity, buildBannerRequest(pendingAdId, pendingPosition, pendingWuchu));
            }
        });
    }

    /**
     * At most one retry is queued at a time and at most 10 are made; the count goes back to 0 only
     * when a banner is hidden again or restored, or when state is reset.
     */
    private static void scheduleBannerRestoreRetry(UnityPlayerActivity activity) {
        if (activity == null
                || SdkTool.isActivityUnavailable(activity)
                || !sBannerRestorePending
                || sBannerRestoreRetryScheduled) {
            return;
        }
        if (sBannerRestoreRetryCount >= BANNER_RESTORE_MAX_RETRY_COUNT) {
            Log.w(TAG, "恢复横幅广告重试次数已达上限，等待下一次全屏广告关闭事件");
            return;
        }
        sBannerRestoreRetryScheduled = true;
        sBannerRestoreRetryCount++;
        // postDelayed on the decor view runs the retry on the UI thread after 200 ms.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                sBannerRestoreRetryScheduled = false;
                restoreBannerAfterFullscreenAd("再次尝试恢复横幅广告");
            }
        }, BANNER_RESTORE_RETRY_DELAY_MS);
    }

    private static void runJsOnGameThread(final String js) {
    }

    private static void notifyGameAudioState(final boolean open) {
    }

    /**
     * Decision from prepareNativeAction, read outside the lock. Of the returns in
     * prepareNativeAction, none sets both shouldShow and shouldLoad, and loadToken is non-zero
     * only when shouldLoad is set.
     */
    private static final class NativeRequestAction {
        private final NativeAd nativeAd;
        private final boolean shouldShow;
        private final boolean shouldLoad;
        private final long loadToken;
        private final String message;

        private NativeRequestAction(NativeAd nativeAd, boolean shouldShow, boolean shouldLoad,
                                    long loadToken, String message) {
            this.nativeAd = nativeAd;
            this.shouldShow = shouldShow;
            this.shouldLoad = shouldLoad;
            this.loadToken = loadToken;
            this.message = message;
        }
    }

    /**
     * Decision from prepareInterstitialAction; as with native, shouldShow and shouldLoad are never
     * both true, and the instance is the one to show or load.
     */
    private static final class InterstitialRequestAction {
        private final InterstitialAd interstitialAd;
        private final boolean shouldShow;
        private final boolean shouldLoad;
        private final String message;

        private InterstitialRequestAction(InterstitialAd interstitialAd, boolean shouldShow,
                                          boolean shouldLoad, String message) {
            this.interstitialAd = interstitialAd;
            this.shouldShow = shouldShow;
            this.shouldLoad = shouldLoad;
            this.message = message;
        }
    }

    /**
     * Decision from prepareBannerAction; bannerView is null when the request was only recorded as
     * pending.
     */
    private static final class BannerRequestAction {
        private final BannerView bannerView;
        private final boolean shouldLoad;
        private final String message;

        private BannerRequestAction(BannerView bannerView, boolean shouldLoad, String message) {
            this.bannerView = bannerView;
            this.shouldLoad = shouldLoad;
            this.message = message;
        }
    }

    /**
     * Parsed request shared by all ad kinds; position and isShow come from the banner keys, so for
     * other kinds they keep their parsed or default values and are not read.
     */
    private static final class AdStateRequest {
        private boolean isShow;
        private String position;
        private String adId;
        private boolean wuchu;
        private boolean preloadOnly;
    }

    /**
     * Native id and wuchu to use if a preferred interstitial fails; claimed from the sPreferred*
     * interstitial fields.
     */
    private static final class PreferredNativeFallbackRequest {
        private final String nativeAdId;
        private final boolean wuchu;

        private PreferredNativeFallbackRequest(String nativeAdId, boolean wuchu) {
            this.nativeAdId = nativeAdId;
            this.wuchu = wuchu;
        }
    }

    /**
     * Interstitial id and wuchu to use if a preferred native load fails; claimed by load token
     * from the sPreferred* native fields.
     */
    private static final class PreferredInterstitialFallbackRequest {
        private final String interstitialAdId;
        private final boolean wuchu;

        private PreferredInterstitialFallbackRequest(String interstitialAdId, boolean wuchu) {
            this.interstitialAdId = interstitialAdId;
            this.wuchu = wuchu;
        }
    }

}
