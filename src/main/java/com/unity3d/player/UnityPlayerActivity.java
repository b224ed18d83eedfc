/*
 * Hosts the Unity game view and ties this activity's lifecycle to ChannelHelper. onCreate records
 * the activity in a static field for code without a reference to it, shows the UnityPlayer, and
 * then starts sign-in and the update check. The sign-in page returns through onActivityResult as a
 * success or a failure with a status code. After a failure, taps on the game view can reopen
 * sign-in until the retry is switched off. onDestroy runs SdkTool's host cleanup, closes the exit
 * dialog and reports the game end before it drops the static reference.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.game.iesdk.ChannelHelper;
import com.game.iesdk.SdkTool;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;

//游戏宿主页面：展示 Unity 游戏视图，并接入登录、更新检查与退出流程
public class UnityPlayerActivity extends Activity {
    private static UnityPlayerActivity sCurrentActivity;
    protected UnityPlayer mUnityPlayer;

    public static UnityPlayerActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        ChannelHelper.login(this);
        ChannelHelper.checkAppUpdate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for the request code that ChannelHelper used to open the sign-in page is
        // parsed; every other result is ignored.
        if (requestCode != ChannelHelper.REQUEST_CODE_HUAWEI_LOGIN) {
            return;
        }
        Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
        task.addOnSuccessListener(ChannelHelper::handleLoginSuccess);
        task.addOnFailureListener(e -> {
            // An error that is not an ApiException has no status code, so -1 goes into the failure
            // message.
            int statusCode = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
            ChannelHelper.enterAppAfterLoginFailed(ChannelHelper.buildLoginFailedMessage(statusCode), e);
        });
    }

    public void exitGame() {
        ChannelHelper.exitGame(this);
    }

    //登录失败后点击游戏界面重新拉起账号登录
    public void enableRetryAccountLoginOnClick() {
        mUnityPlayer.setOnClickListener(v -> ChannelHelper.login(this));
    }

    public void disableRetryAccountLoginOnClick() {
        mUnityPlayer.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        SdkTool.onHostActivityDestroy(this);
        ChannelHelper.dismissExitConfirmDialog();
        ChannelHelper.submitGameEnd();
        // The static is cleared only if it still points here, so a newer instance that was created
        // before this destroy keeps its place.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }
}
