// Stand-in for Huawei Mobile Services' account kit: hands out the sign-in service and reads the
// sign-in page's result intent: its EXTRA_ACCOUNT gives the account, else its EXTRA_STATUS_CODE
// (SIGN_IN_CANCELLED when absent) the error. The last account read is the signed-in one.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final int SIGN_IN_REQUIRED = 2001;
    public static final int SIGN_IN_CANCELLED = 2012;
    private static AuthAccount sSignedInAccount;

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService();
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        AuthAccount account = data == null ? null : (AuthAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
            return Task.forException(new ApiException(code, "sign-in failed"));
        }
        sSignedInAccount = account;
        return Task.forResult(account);
    }

    /** The account that signed in last in this process, or null. */
    public static AuthAccount getSignedInAccount() {
        return sSignedInAccount;
    }
}
