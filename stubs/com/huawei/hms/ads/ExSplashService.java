// Stand-in for the ads SDK's interface to HMS Core's express-splash service: no HMS Core is here.
// Stub is the service's binder, which the one who serves the service hands over; enableUserInfo
// logs the privacy consent it was given.
package com.huawei.hms.ads;

import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public interface ExSplashService {
    void enableUserInfo(boolean enable);

    class Stub extends Binder implements ExSplashService {
        private static final String TAG = "ExSplashService";

        /** The service behind binder, or null when the binder is not this service's. */
        public static ExSplashService asInterface(IBinder binder) {
            return binder instanceof ExSplashService ? (ExSplashService) binder : null;
        }

        @Override
        public void enableUserInfo(boolean enable) {
            Log.i(TAG, "enableUserInfo(" + enable + ")");
        }
    }
}
