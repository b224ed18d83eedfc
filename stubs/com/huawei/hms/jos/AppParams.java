// Stand-in for Huawei Mobile Services' games service: the parameters of its init.
package com.huawei.hms.jos;

import com.huawei.hms.support.account.request.AccountAuthParams;

public class AppParams {
    final AntiAddictionCallback antiAddictionCallback;

    public AppParams(AccountAuthParams params, AntiAddictionCallback antiAddictionCallback) {
        this.antiAddictionCallback = antiAddictionCallback;
    }
}
