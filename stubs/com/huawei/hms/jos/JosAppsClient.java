// Stand-in for Huawei Mobile Services' games service client: init succeeds and keeps the
// play-time callback; only a test's own call to triggerAntiAddictionExit fires it.
package com.huawei.hms.jos;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

public class JosAppsClient {
    private static AntiAddictionCallback sCallback;

    public Task<Void> init(AppParams params) {
        sCallback = params.antiAddictionCallback;
        return Task.forResult(null);
    }

    /** Test control: the service says that play time is up. */
    public static void triggerAntiAddictionExit() {
        AntiAddictionCallback callback = sCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onExit);
        }
    }
}
