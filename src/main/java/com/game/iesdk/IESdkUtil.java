/*
 * Offers one shared instance, built at class load, whose init passes the context on to
 * SdkTool.initAdsIfNeeded.
 */
package com.game.iesdk;

import android.content.Context;

//SDK初始化入口
public class IESdkUtil {
    private static final IESdkUtil INSTANCE = new IESdkUtil();

    public static IESdkUtil getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        SdkTool.initAdsIfNeeded(context);
    }
}
