/*
 * Robolectric tests for app start, Huawei sign-in, play-time reporting, the update check and the
 * exit dialog. Sign-in is answered by feeding a result for the intent that the activity opened
 * with REQUEST_CODE_HUAWEI_LOGIN back through the shadow activity. The parsed task posts its
 * success or failure, so each answer is followed by idle(0). After the anti-addiction exit or the
 * exit confirm, only idle(0) runs, so the delayed process kill never fires inside a test.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.huawei.hms.ads.ExSplashService;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest extends AppTestSupport {

    @Test
    public void appStartInitialisesAdsAndMakesTheActivityTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The Application is created before any test code runs, so ad setup and the receiver for
        // the express-splash broadcast are already in place.
        assertTrue(app instanceof GameApplication);
        assertTrue(SdkTool.sAdsInitialized);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("com.huawei.hms.ads.EXSPLASH_DISPLAYED")));
        start();
        assertSame(activity, UnityPlayerActivity.getCurrentActivity());
    }

    @Test
    public void appStartSyncsThePrivacyConsentToTheExSplashService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent("com.huawei.hms.ads.EXSPLASH_SERVICE").setPackage("com.huawei.hwid");
        // Makes a bind of the express-splash service intent connect to this binder, so the consent
        // sync finds a service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("com.huawei.hwid", "ExSplashService"), new ExSplashService.Stub());
        // onCreate runs again so that its bind happens after the service is registered.
        app.onCreate();
        // The connection callback is posted and only runs on idle.
        idle(0);
        assertTrue(logs("ChannelHelper").contains("已同步隐私同意状态到极速开屏服务: true, enableUserInfo=true"));
    }

    /** The sign-in page that the activity opened for its result. */
    private ShadowActivity.IntentForResult signInPage() {
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChannelHelper.REQUEST_CODE_HUAWEI_LOGIN, page.requestCode);
        assertEquals(AccountAuthManager.ACTION_SIGN_IN, page.intent.getAction());
        return page;
    }

    private void answerSignIn(int resultCode, Intent result) {
        shadowOf(activity).receiveResult(signInPage().intent, resultCode, result);
        idle(0);
    }

    private void signIn() {
        // An OK result carrying an account named Ann is parsed as a successful sign-in.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(AccountAuthManager.EXTRA_ACCOUNT, new AuthAccount("Ann")));
    }

    @Test
    public void signInPageResultWithAnAccountFinishesLogin() {
        start();
        signIn();
        assertTrue(ChannelHelper.hasLoginFinished);
        assertTrue(logs("ChannelHelper").contains("华为登录成功，昵称: Ann"));
    }

    @Test
    public void failedSignInLogsTheReasonAndATapOpensTheSignInPageAgain() {
        start();
        // A cancelled result carries its status code, which comes back in the logged reason.
        answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra(AccountAuthManager.EXTRA_STATUS_CODE, 907135000));
        assertFalse(ChannelHelper.hasLoginFinished);
        assertTrue(logs("ChannelHelper").contains("华为登录配置无效"));
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The tap on the game view, the content frame's first child, reopened the sign-in page
        // that signIn() answers next.
        idle(0);
        signIn();
        assertTrue(ChannelHelper.hasLoginFinished);
        // A successful sign-in switches the retry tap off again.
        assertFalse(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).hasOnClickListeners());
    }

    @Test
    public void playTimeIsReportedFromSignInUntilTheGameEnds() {
        start();
        signIn();
        assertTrue(logs("ChannelHelper").contains("GAMEBEGIN 上报成功"));
        // Fifteen minutes of looper time produce a player-info refresh with 15 as the play
        // duration.
        idle(15 * 60 * 1000L);
        assertTrue(logs("ChannelHelper").contains("玩家信息刷新 isAdult=false playerDuration=15"));
        controller.destroy();
        // GAMEEND is reported from onDestroy; idle lets any posted work finish before the log is
        // read.
        idle(0);
        assertTrue(logs("ChannelHelper").contains("GAMEEND 上报成功"));
    }

    @Test
    public void playTimeExitCallbackEndsTheGame() {
        start();
        signIn();
        JosAppsClient.triggerAntiAddictionExit();
        idle(0); // only what is due now: the delayed process kill must never run here
        assertTrue(activity.isFinishing());
        assertTrue(logs("ChannelHelper").contains("GAMEEND 上报成功"));
    }

    @Test
    public void updateCheckShowsTheDialogOnlyWhenAnUpdateIsFound() {
        start();
        // With no update available, the first start shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The first host is ended before an update is made available, so the second start's check
        // finds it.
        controller.destroy();
        AppUpdateClient.setAvailableUpdate(new ApkUpgradeInfo());
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitAsksFirstThenCancelKeepsTheGameAndConfirmFinishesIt() {
        start();
        assertTrue(SdkTool.ExitGame("").contains("\"success\":true"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog and leaves the game running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        SdkTool.ExitGame("");
        // Confirm finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0); // only what is due now: the delayed process kill must never run here
        assertTrue(activity.isFinishing());
    }
}
