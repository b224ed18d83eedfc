/*
 * Wraps the HMS game services for a Unity game: account login, anti-addiction play-time reporting,
 * fast-splash ad setup, update checks and the exit flow. Login runs JosApps init, then silent
 * sign-in, and falls back to an explicit sign-in activity whose result comes back with
 * REQUEST_CODE_HUAWEI_LOGIN. Success leads to a player lookup, a GAMEBEGIN event and a 15-minute
 * polling loop on the main looper, which submitGameEnd stops. All state lives in static fields
 * shared by every call. hasLoginFinished and hasEnteredAppAfterFailure keep the login outcomes
 * one-shot. Both the exit dialog and the anti-addiction callback finish the activity and then kill
 * the process after a short delay.
 */
package com.game.iesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.jos.AntiAddictionCallback;
import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.PlayersClient;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.jos.games.player.PlayerExtraInfo;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.utils.ResourceLoaderUtil;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;
import com.unity3d.player.UnityPlayerActivity;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

/** 华为渠道（登录/广告/游戏防沉迷/应用更新）。 */
public class ChannelHelper {
    private static final boolean PRIVACY_EXIT = true;
    private static final String TAG = "ChannelHelper";

    public static final String EXTRA_RETRY_LOGIN_ON_CLICK = "com.cocos.game.RETRY_LOGIN_ON_CLICK";
    /**
     * Target package for the splash-service bind intent, so the bind resolves only inside that
     * package.
     */
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    private static final String ACTION_EXSPLASH_SERVICE = "com.huawei.hms.ads.EXSPLASH_SERVICE";

    /**
     * Passed to startActivityForResult in signIn; the activity's result handling must use the same
     * code to route the sign-in result.
     */
    public static final int REQUEST_CODE_HUAWEI_LOGIN = 1002;
    /**
     * 15 × 60 × 1000 = 900000 ms between anti-addiction polls.
     */
    private static final long ANTI_ADDICTION_INTERVAL_MS = 15L * 60L * 1000L;
    /**
     * Delay between finishing the activity and killing the process, giving the finish a moment to
     * run first.
     */
    private static final long EXIT_PROCESS_DELAY_MS = 300L;

    /**
     * Once true, login, handleLoginSuccess and enterAppAfterLoginFailed all return early; nothing
     * in this class sets it back to false.
     */
    public static boolean hasLoginFinished = false;
    /**
     * Limits the failure log to the first failure, while tap-to-retry is still re-enabled on every
     * failure.
     */
    private static boolean hasEnteredAppAfterFailure = false;
    private static boolean isExitingGame = false;
    /**
     * Holds the exit dialog while it exists, so exitGame can refuse to stack a second one; it is
     * cleared on dismiss.
     */
    private static AlertDialog mExitConfirmDialog;
    /**
     * Created inside login's init callback; silentSignIn and signIn dereference it, so they are
     * only reached through that callback.
     */
    private static AccountAuthService mAuthService;
    private static AccountAuthParams mAuthParam;

    // ===== 防沉迷（游戏心跳）相关状态 =====
    private static PlayersClient sPlayersClient;
    /**
     * Set from getCurrentPlayer and read by submitGameBegin and submitGameEnd; it stays set after
     * GAMEEND.
     */
    private static String sPlayerId;
    /**
     * Server-issued transactionId from GAMEBEGIN; it keys the polling queries and the GAMEEND
     * event, and null means no active session.
     */
    private static String sAntiAddictionSessionId;
    /**
     * The handler and tick are created and cleared together; stopAntiAddictionPolling nulls both.
     */
    private static Handler sAntiAddictionHandler;
    private static Runnable sAntiAddictionTick;
    /** JosApps.init + 防沉迷回调注册是否完成。 */
    private static boolean sJosInitDone = false;

    /**
     * Only logs the displayed broadcast; a null intent is ignored.
     */
    private static final BroadcastReceiver EX_SPLASH_BROADCAST_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (ACTION_EXSPLASH_DISPLAYED.equals(intent.getAction())) {
                Log.i(TAG, "已收到极速开屏展示广播");
            }
        }
    };
    /**
     * A compile-time constant, so the receiver above can use it even though it is declared later
     * in the file.
     */
    private static final String ACTION_EXSPLASH_DISPLAYED = "com.huawei.hms.ads.EXSPLASH_DISPLAYED";
    /**
     * Keeps registerExSplashReceiver from registering the same receiver twice.
     */
    private static boolean exSplashReceiverRegistered = false;

    public static void initSdk(Context context) {
        IESdkUtil.getInstance().init(context);
    }

    /** 开启华为账号登录流程。 */
    public static void login(Activity activity) {
        // Calling login again after a successful login does nothing.
        if (hasLoginFinished) {
            return;
        }
        // A null activity takes the failure path, which still arms tap-to-retry.
        if (activity == null) {
            enterAppAfterLoginFailed("华为登录失败：当前页面为空");
            return;
        }
        // 先完成 JosApps.init 与防沉迷回调注册，再进行账号登录。
        initJosWithAntiAddiction(activity, () -> {
            // The auth params request both an ID token and an access token. They are rebuilt on
            // every login call that reaches this point.
            mAuthParam = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME)
                .setIdToken()
                .setAccessToken()
                .createParams();
            mAuthService = AccountAuthManager.getService(activity, mAuthParam);
            // Silent sign-in comes first; the explicit UI is shown only when it fails with an
            // ApiException.
            silentSignIn(activity);
        });
    }

    /**
     * 显式调 JosApps.init 并注册防沉迷回调。只需要成功一次，对于已完成状态直接走后续逻辑。
     */
    private static void initJosWithAntiAddiction(Activity activity, Runnable onReady) {
        // After one successful init, later logins skip straight to the callback. A failed init
        // leaves the flag false, so the next login tries init again.
        if (sJosInitDone) {
            onReady.run();
            return;
        }
        try {
            // Any failure here is only logged and does not stop init.
            ResourceLoaderUtil.setmContext(activity);
        } catch (Throwable throwable) {
            Log.w(TAG, "ResourceLoaderUtil.setmContext 失败", throwable);
        }
        JosAppsClient josAppsClient = JosApps.getJosAppsClient(activity);
        // The onExit callback captures this activity and hands it to handleAntiAddictionExit.
        AppParams params = new AppParams(
            AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME,
            new AntiAddictionCallback() {
                @Override
                public void onExit() {
                    Log.i(TAG, "防沉迷回调 onExit 触发，准备退出游戏");
                    handleAntiAddictionExit(activity);
                }
            });
        Task<Void> initTask = josAppsClient.init(params);
        initTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "JosApps.init 成功，防沉迷回调已注册");
                // The flag is set before onReady runs, so the tracking started after login sees it
                // as true.
                sJosInitDone = true;
                onReady.run();
            }
        });
        initTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "JosApps.init 失败，继续尝试登录但防沉迷可能不生效", e);
                // Login still goes ahead after an init failure. The flag stays false, though, so
                // startAntiAddictionTracking later skips the player lookup.
                onReady.run();
            }
        });
    }

    private static void silentSignIn(Activity activity) {
        Task<AuthAccount> task = mAuthService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                Log.i(TAG, "华为账号静默登录成功");
                handleLoginSuccess(authAccount);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Only an ApiException falls back to the explicit sign-in; any other exception
                // goes to the failure path instead.
                if (exception instanceof ApiException) {
                    Log.i(TAG, "华为账号静默登录失败，准备拉起显式登录，状态码: " + ((ApiException) exception).getStatusCode());
                    signIn(activity);
                    return;
                }
                enterAppAfterLoginFailed("华为账号静默登录异常", exception);
            }
        });
    }

    private static void signIn(Activity activity) {
        try {
            Intent intent = mAuthService.getSignInIntent();
            // The outcome arrives later as an activity result with REQUEST_CODE_HUAWEI_LOGIN, not
            // through this method.
            activity.startActivityForResult(intent, REQUEST_CODE_HUAWEI_LOGIN);
        } catch (ActivityNotFoundException e) {
            // Reached when no activity can handle the sign-in intent, for example when HMS Core is
            // missing.
            enterAppAfterLoginFailed("无法拉起华为登录，请确认华为服务可用", e);
        } catch (Exception e) {
            enterAppAfterLoginFailed("拉起华为登录页面失败", e);
        }
    }

    /** 华为账号登录成功回调，标记登录完成并启动防沉迷跟踪。 */
    public static void handleLoginSuccess(AuthAccount authAccount) {
        // Repeated success callbacks are ignored, so tracking starts only once.
        if (hasLoginFinished) {
            return;
        }
        hasLoginFinished = true;
        // Once login has succeeded, tapping the game screen no longer starts another login.
        disableRetryAccountLoginOnClick();
        Log.i(TAG, "华为登录成功，昵称: " + (authAccount == null ? "" : authAccount.getDisplayName()));
        startAntiAddictionTracking();
    }

    /**
     * 异步 getCurrentPlayer 拿 playerId，成功后上报 GAMEBEGIN 启动心跳。
     */
    private static void startAntiAddictionTracking() {
        // Uses Unity's current activity, not the activity that started login; without one,
        // tracking is skipped.
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "防沉迷：当前 Activity 为空，跳过 PlayersClient 初始化");
            return;
        }
        // getCurrentPlayer needs JosApps init to have succeeded first.
        if (!sJosInitDone) {
            Log.w(TAG, "防沉迷：JosApps.init 未完成，跳过 getCurrentPlayer");
            return;
        }
        sPlayersClient = Games.getPlayersClient(activity);
        Task<Player> playerTask = sPlayersClient.getCurrentPlayer();
        playerTask.addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                if (player == null) {
                    Log.w(TAG, "防沉迷：getCurrentPlayer 返回为空");
                    return;
                }
                sPlayerId = player.getPlayerId();
                Log.i(TAG, "防沉迷：获取玩家成功 playerId=" + sPlayerId);
                // sPlayerId is stored before submitGameBegin reads it.
                submitGameBegin();
            }
        });
        playerTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                Log.w(TAG, "防沉迷：getCurrentPlayer 失败 code=" + code, e);
            }
        });
    }

    /** 上报 GAMEBEGIN 开始事件，拿到 transactionId（即 sessionId）后启动定时轮询。 */
    private static void submitGameBegin() {
        if (sPlayersClient == null || sPlayerId == null || sPlayerId.isEmpty()) {
            return;
        }
        // A fresh random UUID serves as the GAMEBEGIN transaction id. The server returns JSON
        // whose transactionId then becomes the session id.
        String eventTransactionId = UUID.randomUUID().toString();
        Task<String> submitTask = sPlayersClient.submitPlayerEvent(sPlayerId, eventTransactionId, "GAMEBEGIN");
        submitTask.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String detailInfo) {
                try {
                    JSONObject json = new JSONObject(detailInfo);
                    // If transactionId is missing, the value is null and
                    // scheduleAntiAddictionPolling returns without starting a loop.
                    sAntiAddictionSessionId = json.optString("transactionId", null);
                    Log.i(TAG, "防沉迷：GAMEBEGIN 上报成功 sessionId=" + sAntiAddictionSessionId);
                    scheduleAntiAddictionPolling();
                } catch (Exception e) {
                    Log.w(TAG, "防沉迷：解析 GAMEBEGIN 返回失败", e);
                }
            }
        });
        submitTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                // Code 7022, per the log, means the account needs no play-time tracking, so it is
                // logged at info level and not as a failure.
                if (code == 7022) {
                    Log.i(TAG, "防沉迷：当前账号为成年或未实名用户，不需要时长统计 (code=7022)");
                } else {
                    Log.w(TAG, "防沉迷：GAMEBEGIN 上报失败 code=" + code, e);
                }
            }
        });
    }

    /** 每 15 分钟查询一次玩家信息，由定时器触发。 */
    private static void scheduleAntiAddictionPolling() {
        // Without a session id there is nothing to poll.
        if (sAntiAddictionSessionId == null || sAntiAddictionSessionId.isEmpty()) {
            return;
        }
        // Clears any earlier loop, so two timers never run at once.
        stopAntiAddictionPolling();
        sAntiAddictionHandler = new Handler(Looper.getMainLooper());
        // Each tick queries and then reposts itself. The first query runs one interval after
        // scheduling: a session starting at t=0 is queried at 15, 30, 45 minutes and so on.
        sAntiAddictionTick = new Runnable() {
            @Override
            public void run() {
                queryPlayerExtraInfo();
                // The null check keeps a tick from reposting once stopAntiAddictionPolling has
                // cleared the handler.
                if (sAntiAddictionHandler != null) {
                    sAntiAddictionHandler.postDelayed(this, ANTI_ADDICTION_INTERVAL_MS);
                }
            }
        };
        sAntiAddictionHandler.postDelayed(sAntiAddictionTick, ANTI_ADDICTION_INTERVAL_MS);
    }

    private static void queryPlayerExtraInfo() {
        // Without a client or session id, the tick skips the query but keeps the loop running.
        if (sPlayersClient == null || sAntiAddictionSessionId == null) {
            return;
        }
        Task<PlayerExtraInfo> task = sPlayersClient.getPlayerExtraInfo(sAntiAddictionSessionId);
        task.addOnSuccessListener(new OnSuccessListener<PlayerExtraInfo>() {
            @Override
            public void onSuccess(PlayerExtraInfo info) {
                if (info == null) {
                    return;
                }
                // 这里只做日志记录
                Log.i(TAG, "防沉迷：玩家信息刷新 isAdult=" + info.getIsAdult()
                    + " playerDuration=" + info.getPlayerDuration());
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                Log.w(TAG, "防沉迷：getPlayerExtraInfo 失败 code=" + code, e);
            }
        });
    }

    /**
     * Can be called repeatedly; it removes any pending tick before dropping the references.
     */
    private static void stopAntiAddictionPolling() {
        if (sAntiAddictionHandler != null && sAntiAddictionTick != null) {
            sAntiAddictionHandler.removeCallbacks(sAntiAddictionTick);
        }
        sAntiAddictionHandler = null;
        sAntiAddictionTick = null;
    }

    /** 上报游戏 GAMEEND 结束事件，并停止心跳轮询。 */
    public static void submitGameEnd() {
        // Polling stops first, so the loop ends even when there is no session to report.
        stopAntiAddictionPolling();
        if (sPlayersClient == null || sPlayerId == null || sPlayerId.isEmpty()) {
            return;
        }
        if (sAntiAddictionSessionId == null || sAntiAddictionSessionId.isEmpty()) {
            return;
        }
        // Reuses the session id from GAMEBEGIN as the transaction id, which pairs the end event
        // with its begin.
        Task<String> endTask = sPlayersClient.submitPlayerEvent(sPlayerId, sAntiAddictionSessionId, "GAMEEND");
        endTask.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String detailInfo) {
                Log.i(TAG, "防沉迷：GAMEEND 上报成功");
            }
        });
        endTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                Log.w(TAG, "防沉迷：GAMEEND 上报失败 code=" + code, e);
            }
        });
        // The session is cleared right after submitting, without waiting for the result, so a
        // second call returns early. The player id and client are kept.
        sAntiAddictionSessionId = null;
    }

    /**
     * 防沉迷回调触发：要求立即退出游戏并强杀进程。
     */
    private static void handleAntiAddictionExit(Activity activity) {
        // The end of the session is reported before the activity finishes and the process dies.
        submitGameEnd();
        if (activity == null) {
            // With no activity, the process is simply killed after the delay.
            killProcessAfterFinish();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishGameActivity(activity);
                killProcessAfterFinish();
            }
        });
    }

    public static void enterAppAfterLoginFailed(String msg) {
        enterAppAfterLoginFailed(msg, null);
    }

    /**
     * 鉴权未成功时进入游戏界面，并在游戏内点击屏幕可再次拉起账号登录。
     * @param msg   日志说明
     * @param error 失败原因，可传null
     */
    public static void enterAppAfterLoginFailed(String msg, Exception error) {
        // After a successful login, failure reports are ignored and the tap-to-retry stays
        // disabled.
        if (hasLoginFinished) {
            return;
        }
        // Retry is armed before the once-only guard, so a failed retry re-arms the tap.
        enableRetryAccountLoginOnClick();
        if (hasEnteredAppAfterFailure) {
            return;
        }
        hasEnteredAppAfterFailure = true;
        if (error == null) {
            Log.i(TAG, msg + "，进入游戏界面，点击界面可重新拉起账号登录");
        } else {
            Log.w(TAG, msg + "，进入游戏界面，点击界面可重新拉起账号登录", error);
        }
    }

    private static void enableRetryAccountLoginOnClick() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity != null) {
            activity.enableRetryAccountLoginOnClick();
        }
    }

    private static void disableRetryAccountLoginOnClick() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity != null) {
            activity.disableRetryAccountLoginOnClick();
        }
    }

    /** 初始化华为广告，注册极速开屏广播并绑定极速开屏服务。 */
    public static void initAd(GameApplication context) {
        // Ads are initialised first, then the displayed-broadcast receiver is registered, then the
        // splash service is bound.
        HwAds.init(context.getApplicationContext());
        registerExSplashReceiver(context);
        bindExSplashService(true, context);
    }

    public static void onPrivacyAgreed(Activity activity) {
    }

    /**
     * Returns whether bindService accepted the bind; a thrown exception is logged and reported as
     * false.
     */
    private static boolean bindExSplashService(boolean enableUserInfo, Context context) {
        Intent intent = new Intent(ACTION_EXSPLASH_SERVICE);
        intent.setPackage(HMS_CORE_PACKAGE);
        Context appContext = context.getApplicationContext();
        try {
            ExSplashServiceConnection connection = new ExSplashServiceConnection(appContext, enableUserInfo);
            // BIND_AUTO_CREATE starts the service if needed; the connection unbinds itself after
            // one sync.
            boolean bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "绑定极速开屏服务结果: " + bound);
            return bound;
        } catch (Exception bindException) {
            Log.w(TAG, "绑定极速开屏服务失败", bindException);
            return false;
        }
    }

    private static void registerExSplashReceiver(Context context) {
        if (exSplashReceiverRegistered) {
            return;
        }

        Context appContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(ACTION_EXSPLASH_DISPLAYED);
        // From API 33 an export flag can be passed here. RECEIVER_EXPORTED lets broadcasts sent by
        // another app's process, such as HMS Core, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(EX_SPLASH_BROADCAST_RECEIVER, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(EX_SPLASH_BROADCAST_RECEIVER, filter);
        }
        exSplashReceiverRegistered = true;
        Log.i(TAG, "已注册极速开屏广播");
    }

    /**
     * A one-shot connection: on connect it pushes the enableUserInfo flag to the service, then
     * unbinds.
     */
    private static final class ExSplashServiceConnection implements ServiceConnection {
        private final Context context;
        private final boolean enableUserInfo;

        ExSplashServiceConnection(Context context, boolean enableUserInfo) {
            this.context = context;
            this.enableUserInfo = enableUserInfo;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "极速开屏服务已连接");
            // A null binder cannot be synced, so the connection is released at once.
            if (service == null) {
                safeUnbind();
                return;
            }

            try {
                boolean synced = syncPrivacyConsent(service, enableUserInfo);
                Log.i(TAG, "已同步隐私同意状态到极速开屏服务: " + synced + ", enableUserInfo=" + enableUserInfo);
            } finally {
                // Unbinds whether or not the sync succeeded.
                safeUnbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "极速开屏服务已断开");
        }

        private void safeUnbind() {
            try {
                context.unbindService(this);
            } catch (Exception unbindException) {
                Log.w(TAG, "解绑极速开屏服务失败", unbindException);
            }
        }

        private boolean syncPrivacyConsent(IBinder binder, boolean enableUserInfo) {
            try {
                // Calls the AIDL stub through reflection. A missing class or method, or an
                // invocation error, is logged and reported as false.
                Class<?> stubClass = Class.forName("com.huawei.hms.ads.ExSplashService$Stub");
                java.lang.reflect.Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
                Object exSplashService = asInterface.invoke(null, binder);
                if (exSplashService == null) {
                    Log.w(TAG, "极速开屏服务接口为空");
                    return false;
                }
                // The method is looked up on the proxy's runtime class returned by asInterface.
                java.lang.reflect.Method enableUserInfoMethod = exSplashService.getClass().getMethod("enableUserInfo", boolean.class);
                enableUserInfoMethod.invoke(exSplashService, enableUserInfo);
                return true;
            } catch (Exception syncException) {
                Log.w(TAG, "同步极速开屏隐私状态失败", syncException);
                return false;
            }
        }
    }

    /** 检查应用更新能力，使用 HMS 更新 SDK 提供的能力完成检查与提示。 */
    public static void checkAppUpdate(final Activity activity) {
        // The update SDK calls back on onUpdateInfo or one of the error methods below.
        final AppUpdateClient client = JosApps.getAppUpdateClient(activity);
        client.checkAppUpdate(activity, new CheckUpdateCallBack() {
            @Override
            public void onUpdateInfo(Intent intent) {
                if (intent == null) {
                    Log.w(TAG, "游戏更新回调: intent 为空");
                    return;
                }

                // status and failcause are read only for the log; -1 marks a missing extra.
                int status = intent.getIntExtra("status", -1);
                int failureReason = intent.getIntExtra("failcause", -1);
                Log.i(TAG, "游戏更新检测结果: status=" + status + ", failCode=" + failureReason);

                Serializable info = intent.getSerializableExtra("updatesdk_update_info");
                // Without an ApkUpgradeInfo extra, no dialog is shown.
                if (!(info instanceof ApkUpgradeInfo)) {
                    return;
                }

                final ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) info;
                // 在主线程弹出更新提醒。
                activity.runOnUiThread(() -> client.showUpdateDialog(activity, upgradeInfo, true));
            }

            @Override
            public void onMarketInstallInfo(Intent intent) {
            }

            @Override
            public void onMarketStoreError(int i) {
                Log.w(TAG, "游戏更新市场错误: " + i);
            }

            @Override
            public void onUpdateStoreError(int i) {
                Log.w(TAG, "游戏更新检查错误: " + i);
            }
        });
    }

    /** 关闭当前游戏，展示退出弹框，确认后才执行真正退出。 */
    public static boolean exitGame(final Activity activity) {
        // Returns true at once; the dialog appears later on the UI thread, or not at all if the
        // activity is finishing or destroyed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                // isDestroyed exists only from API 17, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    return;
                }
                // A dialog that is already showing blocks a second one.
                if (mExitConfirmDialog != null && mExitConfirmDialog.isShowing()) {
                    return;
                }
                // Immersive mode is applied again before the dialog is built.
                keepFullscreenInCutoutArea(activity.getWindow());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("退出游戏");
                builder.setMessage("确认退出当前游戏吗？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("UnityPlayerActivity", "已取消退出游戏");
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming finishes the activity and schedules the process kill.
                        ChannelHelper.finishGameActivity(activity);
                        ChannelHelper.killProcessAfterFinish();
                    }
                });
                mExitConfirmDialog = builder.create();
                // Touching outside the dialog does not close it.
                mExitConfirmDialog.setCanceledOnTouchOutside(false);
                mExitConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 退出确认弹框关闭后恢复 Activity/Unity 的沉浸式状态。
                        keepFullscreenInCutoutArea(activity.getWindow());
                        mExitConfirmDialog = null;
                    }
                });
                // A focusable window shown over an immersive activity can bring back the system
                // bars. The window is therefore made non-focusable for show() and made focusable
                // again right after, so it keeps immersive mode yet still takes taps.
                syncExitDialogWindow(activity, mExitConfirmDialog, true);
                mExitConfirmDialog.show();
                syncExitDialogWindow(activity, mExitConfirmDialog, false);
                Log.i("UnityPlayerActivity", "已弹出退出确认框");
            }
        });
        return true;
    }

    /**
     * focusable=true is the pass before show() and sets FLAG_NOT_FOCUSABLE. false is the pass
     * after show(), which clears it. Both passes re-apply fullscreen to the activity and dialog
     * windows.
     */
    private static void syncExitDialogWindow(Activity activity, AlertDialog dialog, boolean focusable) {
        keepFullscreenInCutoutArea(activity.getWindow());

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        if (focusable) {
            // 只在 show 前设置 FLAG_NOT_FOCUSABLE。
            dialogWindow.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
        }
        keepFullscreenInCutoutArea(dialogWindow);
        if (!focusable) {
            // show() 之后再 clear 一次 FLAG_NOT_FOCUSABLE，使 dialog 获得输入焦点可响应点击。
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            keepFullscreenInCutoutArea(dialogWindow);
        }
    }

    /**
     * Ignores a null window. The cutout mode is set only on API 28 and above, where the field
     * exists.
     */
    private static void keepFullscreenInCutoutArea(Window window) {
        if (window == null) {
            return;
        }

        // 保持全屏，9.0 及以上允许内容延伸到刘海区。
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        // The bits are ORed into the current value, so existing visibility flags are kept.
        // IMMERSIVE_STICKY lets a swipe reveal the bars only briefly.
        int options = decorView.getSystemUiVisibility();
        options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        options |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        options |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        options |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(options);
    }

    /**
     * Dismissing also fires the dialog's dismiss listener. The field is cleared here as well, in
     * case the dialog was not showing.
     */
    public static void dismissExitConfirmDialog() {
        if (mExitConfirmDialog == null) {
            return;
        }
        if (mExitConfirmDialog.isShowing()) {
            mExitConfirmDialog.dismiss();
        }
        mExitConfirmDialog = null;
    }

    /**
     * On API 21+ finishAndRemoveTask also drops the task from recents. On API 16+ finishAffinity
     * closes related activities, and older versions just finish.
     */
    private static void finishGameActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.finishAffinity();
        } else {
            activity.finish();
        }
    }

    private static void killProcessAfterFinish() {
        // The kill runs on the main looper after 300 ms. System.exit(0) follows killProcess.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.d(TAG, "退出游戏，结束当前进程");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, EXIT_PROCESS_DELAY_MS);
    }

    /**
     * 将华为账号登录失败的错误码转换为更明确的诊断提示。
     */
    public static String buildLoginFailedMessage(int statusCode) {
        // Only this status code gets a configuration hint; any other code gets the generic retry
        // message.
        if (statusCode == 907135000) {
            return "华为登录配置无效，请检查AGC中的包名、签名证书指纹、agconnect-services.json以及华为账号服务开通状态";
        }
        return "华为登录失败，进入游戏后点击界面可重新登录";
    }
}
