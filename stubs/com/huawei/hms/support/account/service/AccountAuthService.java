// Stand-in for Huawei Mobile Services' account kit: the sign-in service. No account is signed in
// on this device, so silent sign-in fails; the sign-in intent opens the sign-in page.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;

public class AccountAuthService {
    public Task<AuthAccount> silentSignIn() {
        return Task.forException(new ApiException(AccountAuthManager.SIGN_IN_REQUIRED, "no account signed in"));
    }

    public Intent getSignInIntent() {
        return new Intent(AccountAuthManager.ACTION_SIGN_IN);
    }
}
