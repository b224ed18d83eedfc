// Stand-in for Huawei Mobile Services' app-update client: the check finds no update unless a
// test's own call to setAvailableUpdate offers one for the next check; the update dialog is a
// plain dialog.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    private static final int STATUS_UPDATE_FOUND = 1;
    private static final int STATUS_NO_UPDATE = 0;
    private static ApkUpgradeInfo sAvailableUpdate;

    /** Test control: the next check finds this update. */
    public static void setAvailableUpdate(ApkUpgradeInfo info) {
        sAvailableUpdate = info;
    }

    public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
        ApkUpgradeInfo info = sAvailableUpdate;
        sAvailableUpdate = null;
        Intent intent = new Intent();
        intent.putExtra("status", info == null ? STATUS_NO_UPDATE : STATUS_UPDATE_FOUND);
        if (info != null) {
            intent.putExtra("updatesdk_update_info", info);
        }
        new Handler(Looper.getMainLooper()).post(() -> callBack.onUpdateInfo(intent));
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
        new AlertDialog.Builder(context)
                .setTitle("Update available")
                .setMessage("A new version of this game is available.")
                .setPositiveButton("Update", null)
                .setCancelable(!forceUpdate)
                .show();
    }
}
