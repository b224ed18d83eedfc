/*
 * Robolectric tests for the ad calls the game makes through SdkTool. They drive the main looper's
 * clock with idle and read outcomes from the result JSON, views tagged in the content frame, the
 * AdTool log and the rewards sent to Unity. They cover the reward after a full play, the
 * two-second request interval, the thirty-second cooldown after a close, and the fallback between
 * the native card and the interstitial. They also cover banner placement and hiding, preloaded
 * ads, cleanup on host destroy and each refusal message.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.hms.ads.HwAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestSupport {
    private static final String NATIVE_CARD = "sdk_native_container";
    private static final String BANNER = "sdk_banner_container";

    /**
     * Results are JSON text, so a substring check is enough, and a failure shows the whole result
     * as its message.
     */
    private static void assertOk(String result) {
        assertTrue(result, result.contains("\"success\":true"));
    }

    private static void assertRefused(String result, String why) {
        assertTrue(result, result.contains("\"success\":false") && result.contains(why));
    }

    /** Starts the app and lets the clock pass the 2-second request interval. */
    private void startForAds() {
        start();
        idle(3000);
    }

    private void closeNativeCard() {
        ((ViewGroup) findTagged(NATIVE_CARD)).getChildAt(1).performClick();
        // Runs what the close click posted to the looper before the caller checks that the card is
        // gone.
        idle(0);
    }

    private static int countOf(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "a1b1" split on "1" gives three pieces, so the count is two.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void rewardedVideoSendsOneAfterAFullShow() {
        start();
        assertOk(SdkTool.LoadRewardAds(""));
        idle(0);
        // Ad listeners run on the looper, so after idle(0) the ad has loaded and opened but not
        // closed, and no reward has gone out yet.
        assertEquals("", rewardsSent());
        idle(HwAds.PLAY_MS);
        assertEquals("1", rewardsSent());
    }

    @Test
    public void failedRewardLoadSendsZero() {
        // Error code 3 on the reward id makes the load fail, and the failure sends a 0 reward.
        HwAds.setLoadError(Constant.RewardId, 3);
        start();
        assertOk(SdkTool.LoadRewardAds(""));
        idle(0);
        assertEquals("0", rewardsSent());
    }

    @Test
    public void secondRewardRequestDuringALoadIsRefusedAndTheFirstStillRewards() {
        start();
        SdkTool.LoadRewardAds("");
        SdkTool.LoadRewardAds("");
        // The "0" comes from the refused second call before any idle; the first load has not run
        // yet.
        assertEquals("0", rewardsSent());
        idle(HwAds.PLAY_MS);
        // The first ad then plays through and appends "1".
        assertEquals("01", rewardsSent());
        assertEquals(1, countOf(logs("AdTool"), "开始加载激励广告"));
    }

    @Test
    public void fullscreenRequestsAlternateNativeCardAndInterstitialWithIntervalAndCooldown() {
        startForAds();
        assertOk(SdkTool.LoadNativeAds(""));
        assertRefused(SdkTool.LoadInterstitialAds(""), "请2秒后重试"); // the same millisecond
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1500); // the clock alone, the looper waits
        // 1.5 seconds is still under the 2-second interval.
        assertRefused(SdkTool.LoadInterstitialAds(""), "请2秒后重试");
        idle(0);
        assertNotNull(findTagged(NATIVE_CARD));
        // While the card is on screen, every fullscreen request is refused.
        assertRefused(SdkTool.LoadNativeAds(""), "全屏广告正在展示中");
        closeNativeCard();
        assertNull(findTagged(NATIVE_CARD));
        // Three seconds after the close is past the request interval but inside the 30-second
        // cooldown.
        idle(3000);
        assertRefused(SdkTool.LoadInterstitialAds(""), "关闭后30秒内不得再次请求");
        // With wuchu set, the same request is accepted and the interstitial opens.
        assertOk(SdkTool.LoadInterstitialAds("{\"wuchu\":true}"));
        idle(0);
        assertTrue(logs("AdTool").contains("插屏广告已打开"));
        assertNull(findTagged(NATIVE_CARD));
    }

    @Test
    public void failedNativeLoadFallsBackToTheRequestsInterstitial() {
        HwAds.setLoadError("n1", 3);
        startForAds();
        // The native id n1 fails, so the fallback loads the interstitial id named in the same
        // request (i1), not the default one.
        assertOk(SdkTool.LoadNativeAds("{\"nativeAdId\":\"n1\",\"interstitialAdId\":\"i1\"}"));
        idle(0);
        assertTrue(logs("AdTool").contains("已创建新的插屏广告实例，开始加载，广告位ID=i1"));
        assertTrue(logs("AdTool").contains("插屏广告已打开"));
    }

    @Test
    public void failedInterstitialFallsBackToANativeCard() {
        HwAds.setLoadError(Constant.InterstitialId, 3);
        startForAds();
        // A native card is shown and closed first, so the later interstitial request comes after a
        // close and uses wuchu to get past the cooldown.
        SdkTool.LoadNativeAds("");
        idle(0);
        closeNativeCard();
        idle(3000);
        assertOk(SdkTool.LoadInterstitialAds("{\"wuchu\":true}"));
        idle(0);
        assertNotNull(findTagged(NATIVE_CARD));
    }

    @Test
    public void bannerShowsAtBottomOrTopHidesAndIsThrottled() {
        start();
        assertOk(SdkTool.ShowBanner(""));
        idle(0);
        // With no position given, the banner sits at the bottom centre.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                ((FrameLayout.LayoutParams) findTagged(BANNER).getLayoutParams()).gravity);
        // Moving the shown banner to the top starts no new load; the count at the end checks this.
        assertOk(SdkTool.ShowBanner("{\"bannerPosition\":\"top\"}"));
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                ((FrameLayout.LayoutParams) findTagged(BANNER).getLayoutParams()).gravity);
        assertOk(SdkTool.ShowBanner("{\"isShowBanner\":false}"));
        assertNull(findTagged(BANNER));
        assertRefused(SdkTool.ShowBanner(""), "横幅广告关闭后30秒内不得再次请求");
        // This request is accepted, but it only logs the short-interval notice and loads nothing.
        assertOk(SdkTool.ShowBanner("{\"wuchu\":true}"));
        assertTrue(logs("AdTool").contains("横幅广告请求间隔不足30秒"));
        // After 30 seconds of looper time the cooldown is over, so this request loads a second
        // banner.
        idle(30000);
        assertOk(SdkTool.ShowBanner("{\"wuchu\":true}"));
        idle(0);
        assertEquals(2, countOf(logs("AdTool"), "横幅广告加载成功"));
    }

    @Test
    public void bannerIsHiddenDuringAFullscreenAdAndBackAfterIt() {
        start();
        SdkTool.ShowBanner("");
        idle(0);
        SdkTool.LoadRewardAds("");
        idle(0);
        // The banner is taken off while the reward ad plays, and it comes back once the ad closes
        // after HwAds.PLAY_MS.
        assertNull(findTagged(BANNER));
        idle(HwAds.PLAY_MS);
        assertNotNull(findTagged(BANNER));
    }

    @Test
    public void preloadedAdsAreShownAtOnceWithoutANewLoad() {
        startForAds();
        AdTool.preloadNativeAd(activity, Constant.NativeId);
        AdTool.preloadInterstitialAd(activity, Constant.InterstitialId);
        // The preloads finish here, so the native request below shows the card without any idle.
        idle(0);
        SdkTool.LoadNativeAds("");
        assertNotNull(findTagged(NATIVE_CARD));
        closeNativeCard();
        idle(3000);
        assertFalse(logs("AdTool").contains("插屏广告已打开"));
        SdkTool.LoadInterstitialAds("{\"wuchu\":true}");
        // No idle between the request and the check: the preloaded interstitial opens during the
        // call itself.
        assertTrue(logs("AdTool").contains("插屏广告已打开"));
    }

    @Test
    public void hostDestroyClearsTheBannerAndTheNativeCard() {
        startForAds();
        SdkTool.ShowBanner("");
        idle(0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.findViewWithTag(BANNER);
        controller.destroy();
        // Destroying the host detached the banner view from the content frame.
        assertNull(banner.getParent());
        startForAds();
        SdkTool.LoadNativeAds("");
        idle(0);
        content = activity.findViewById(android.R.id.content);
        controller.destroy();
        assertNull(content.findViewWithTag(NATIVE_CARD));
    }

    @Test
    public void adCallsReportWhyTheyCannotRun() {
        // Before start() there is no host activity, so the call is refused.
        assertRefused(SdkTool.LoadRewardAds(""), "当前页面不可用");
        startForAds();
        // The flag is cleared directly to reach the not-initialised refusal.
        SdkTool.sAdsInitialized = false;
        assertRefused(SdkTool.LoadInterstitialAds(""), "广告SDK未初始化");
        SdkTool.sAdsInitialized = true;
        String bannerId = Constant.BannerId;
        // An empty banner id gives the "adId is empty" refusal; Constant is not reset after each
        // test, so the finally block restores the id.
        Constant.BannerId = "";
        try {
            assertRefused(SdkTool.ShowBanner(""), "adId is empty");
        } finally {
            Constant.BannerId = bannerId;
        }
        SdkTool.LoadRewardAds("");
        idle(0);
        assertRefused(SdkTool.LoadNativeAds(""), "全屏广告正在展示中");
    }
}
