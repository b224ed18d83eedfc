// Stand-in for Huawei Mobile Services' games service: told when play time is up and the game must
// end.
package com.huawei.hms.jos;

public interface AntiAddictionCallback {
    void onExit();
}
