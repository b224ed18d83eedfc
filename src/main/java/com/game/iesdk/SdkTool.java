/*
 * Static bridge that Unity calls with one string argument per action, answering with strings. Most
 * actions answer with a JSON object from buildResult holding success, isReward and message, while
 * ad loading and banner calls are handed straight to AdTool. Each action first looks up the
 * current UnityPlayerActivity through getHostActivity and returns a failure message at once when
 * it is null, or, for some actions, finishing or destroyed. Incoming text is URL-decoded by
 * decodeParam before use. Shared state is the volatile sAdsInitialized flag and Constant.DEBUG,
 * which SetIsDebug rewrites at runtime, and reward outcomes travel back to Unity through
 * UnitySendMessage.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTool {
    private static final String ACTION_SHORT_VIBRATE = "短震";
    private static final String ACTION_LONG_VIBRATE = "长震";
    private static final String TAG = "SdkTool";
    //广告SDK初始化做成幂等：多次调用不重复执行
    public static volatile boolean sAdsInitialized = false;

    //幂等初始化广告SDK标记，避免重复初始化
    public static synchronized void initAdsIfNeeded(Context context) {
        // The method is synchronized and the flag volatile, so only the first call with a non-null
        // context sets the flag and every later call returns here; a null context leaves the flag
        // false, so a later call can still set it.
        if (sAdsInitialized) {
            Log.i(TAG, "广告SDK已完成初始化标记");
            return;
        }
        if (context == null) {
            Log.w(TAG, "广告SDK初始化失败：上下文为空");
            return;
        }
        // The flag is set before the activity check below, so it stays true even when the host
        // page is finishing or destroyed.
        sAdsInitialized = true;
        Log.i(TAG, "广告SDK初始化标记完成");
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity != null && isActivityUnavailable(activity)) {
            return;
        }
    }
    //宿主 Activity 释放回调
    public static void onHostActivityDestroy(Activity activity) {
        if (activity == null) {
            return;
        }
        UnityPlayerActivity currentActivity = UnityPlayerActivity.getCurrentActivity();
        // AdTool is told only when the destroyed activity is the current host or when no current
        // host exists; in the second case AdTool receives null.
        if (currentActivity != null && currentActivity != activity) {
            return;
        }
        AdTool.onHostActivityDestroy(currentActivity);
    }
    //页面不可用提示
    public static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";

    public static final class AdStateRequest {
        public boolean isShow;
        public boolean wuchu;
        public boolean preloadOnly;
        public String position;
        public String adId;

    }

    //加载原生广告
    public static String LoadNativeAds(String param) {
        return AdTool.LoadNativeAds(param);
    }

    //加载激励视频广告
    public static String LoadRewardAds(String param) {
        return AdTool.LoadRewardAds(param);
    }

    //加载插屏广告
    public static String LoadInterstitialAds(String param) {
        return AdTool.LoadInterstitialAds(param);
    }

    //显示横幅广告
    public static String ShowBanner(String param) {
        return AdTool.ShowBanner(param);
    }

    //短震
    public static String VibrationShort(String duration) {
        // A duration that is empty, non-numeric or not positive falls back to 50 ms here, or 150
        // ms for the long variant.
        return vibrate(duration, 50L, ACTION_SHORT_VIBRATE);
    }

    //长震
    public static String VibrationLong(String duration) {
        return vibrate(duration, 150L, ACTION_LONG_VIBRATE);
    }

    public static String GetOaId(String param) {
        return "";
    }

    public static String GetAppId(String param) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return "";
        }
        String packageName = activity.getPackageName();
        Log.i(TAG, packageName+"获取包名");
        return packageName;
    }

    //公共展示提示
    public static String ShowToast(String info) {
        final UnityPlayerActivity activity = getHostActivity();
        final String content = decodeParam(info);
        if (activity == null) {
            return buildResult(false, false, "提示展示失败：" + SdkTool.MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(content)) {
            return buildResult(false, false, "提示内容为空");
        }
        // A Toast has to be created on the UI thread, so it is posted there; the success result is
        // returned as soon as the task is queued, before the toast actually appears.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "已显示提示：" + content);
        });
        return buildResult(true, false, "已显示提示");
    }

    //设置是否调试
    public static String SetIsDebug(String debug) {
        // Only the exact string "1" turns debug on; null, "0", "true" or any other text turns it
        // off, and the argument is not URL-decoded first.
        if ("1".equals(debug)) {
            Constant.DEBUG = true;
        } else {
            Constant.DEBUG = false;
        }
        Log.i(TAG, "SetIsDebug" + Constant.DEBUG);
        Log.i(TAG, "SetIsDebug" + debug);
        return "";
    }

    //获取原生配置信息
    public static String GetNativeConfig(String param) {
        try {
            UnityPlayerActivity activity = getHostActivity();
            // With no host activity this call throws a NullPointerException, which the catch below
            // turns into "{}" just as it does for a JSONException.
            String packageName = activity.getPackageName();
            Log.i(TAG, packageName+"获取包名");
            JSONObject result = new JSONObject();
            result.put("softName",Constant.SoftName);
            result.put("softNum", Constant.SoftNum);
            result.put("companyName", Constant.CompanyName);
            result.put("companyEmail", Constant.CompanyEmail);
            result.put("age",  Constant.Age);
            result.put("packageName", packageName);
            result.put("oaid", "");
            result.put("apkChannel", Constant.Channel);
            Log.i(TAG, "原生配置：" + result.toString());
            return result.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    //退出游戏
    public static String ExitGame(String param) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "退出游戏失败：" + SdkTool.MSG_ACTIVITY_UNAVAILABLE);
        }
        Log.d(TAG, "JS发起退出游戏");
        // The result below only reports that the exit was requested, not that the activity has
        // finished.
        activity.exitGame();
        return buildResult(true, false, "已发起退出流程");
    }

    //打开隐私政策
    public static String ShowPrivacy(String param) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "隐私政策展示失败：" + SdkTool.MSG_ACTIVITY_UNAVAILABLE);
        }
        // The company name and email are concatenated into the address as they are, with no URL
        // encoding, after PrivacyUrl and before and after the fixed "/privacy.html?email=" part.
        String url = Constant.PrivacyUrl + Constant.CompanyName + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            return buildResult(true, false, "已打开隐私政策");
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles ACTION_VIEW for the address; the toast is
            // shown on the calling thread.
            Toast.makeText(activity, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "隐私政策页面打开失败", e);
            return buildResult(false, false, "隐私政策展示失败");
        }
    }

    //获取渠道
    public static String GetChannel(String param) {
        return Constant.Channel;
    }

    //判断 Activity 是否可用
    public static boolean isActivityUnavailable(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // isDestroyed exists only from API 17, so on older devices isFinishing alone decides
        // availability.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed();
    }

    //获取当前宿主 Activity
    public static UnityPlayerActivity getHostActivity() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    //发送激励视频结果到 Unity
    public static void notifyRewardResult(boolean isReward, String message) {
        Activity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            // When the page is unavailable the outcome is only logged, so Unity never receives
            // OnAdReward for this call.
            String fail = TextUtils.isEmpty(message) ? SdkTool.MSG_ACTIVITY_UNAVAILABLE : message;
            Log.w(TAG, "激励视频结果回调失败：" + fail);
            return;
        }
        // Unity receives the string "1" for a granted reward and "0" otherwise, passed to the
        // OnAdReward method of the WXCanvas object.
        String flag = isReward ? "1" : "0";
        try {
            UnityPlayer.UnitySendMessage("WXCanvas", "OnAdReward", flag);
            Log.i(TAG, "已回调 Unity OnAdReward, flag: " + flag);
        } catch (Exception e) {
            Log.e(TAG, "回调 Unity 失败: " + e.getMessage());
        }
    }

    //拼接返回结果
    public static String buildResult(boolean success, boolean isReward, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("isReward", isReward);
            result.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            Log.w(TAG, "拼接返回结果失败", e);
            // The hand-built fallback keeps the same three keys with an empty message, so callers
            // can parse both paths the same way.
            return "{\"success\":" + success + ",\"isReward\":" + isReward + ",\"message\":\"\"}";
        }
        return result.toString();
    }

    //按 UTF-8 解码 Unity 透传参数
    public static String decodeParam(String param) {
        if (param == null) {
            return "";
        }
        try {
            // For example "50%20" decodes to "50 " and trims to "50", and "+" becomes a space; a
            // malformed percent escape throws IllegalArgumentException and the raw trimmed text is
            // used instead.
            return URLDecoder.decode(param, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            Log.w(TAG, "参数按UTF-8解码失败，改用原始参数", e);
            return param.trim();
        }
    }

    //公共震动入口：统一处理震动服务、解码参数与异常提示
    private static String vibrate(String duration, long defaultDurationMs, String feedbackName) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return buildResult(false, false, feedbackName + "失败：" + SdkTool.MSG_ACTIVITY_UNAVAILABLE);
        }
        // Checks run in a fixed order, first the activity, then the vibrator service, then the
        // hardware, and only then the duration, so an unparsable duration never hides a missing
        // vibrator.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, feedbackName + "失败：未获取到震动服务");
            return buildResult(false, false, feedbackName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, feedbackName + "失败：当前设备不支持震动");
            return buildResult(false, false, feedbackName + "失败：设备不支持震动");
        }
        String durationRaw = decodeParam(duration);
        long durationMs = defaultDurationMs;
        // For example "200" gives 200 ms, "0" or "-5" log a warning and keep the default, "abc"
        // logs a parse warning and keeps the default, and an empty or null argument keeps the
        // default without a log.
        if (!TextUtils.isEmpty(durationRaw)) {
            try {
                long parsed = Long.parseLong(durationRaw);
                if (parsed > 0L) {
                    durationMs = parsed;
                } else {
                    Log.w(TAG, feedbackName + "时长无效，使用默认时长：" + durationRaw);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, feedbackName + "时长解析失败，使用默认时长：" + durationRaw, e);
            }
        }
        try {
            // From API 26 a one-shot VibrationEffect at default amplitude is used, and older
            // devices use the plain duration overload; any exception thrown by the service is
            // caught below and returned with its message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMs);
            }
            Log.i(TAG, "已触发" + feedbackName + "，时长" + durationMs + "ms");
            return buildResult(true, false, "已触发" + feedbackName);
        } catch (Exception e) {
            Log.w(TAG, feedbackName + "失败", e);
            return buildResult(false, false, feedbackName + "失败：" + e.getMessage());
        }
    }
}
