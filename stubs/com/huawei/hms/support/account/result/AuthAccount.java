// Stand-in for Huawei Mobile Services' account kit: a signed-in account, as the sign-in page hands
// it back in its result intent.
package com.huawei.hms.support.account.result;

import java.io.Serializable;

public class AuthAccount implements Serializable {
    private final String displayName;

    public AuthAccount(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
