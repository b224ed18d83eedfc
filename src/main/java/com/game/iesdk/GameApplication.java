/*
 * Runs ChannelHelper's ad setup and then its SDK setup once, when the app process starts.
 */
package com.game.iesdk;

import android.app.Application;

//应用入口：启动广告SDK与SDK初始化
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ChannelHelper.initAd(this);
        ChannelHelper.initSdk(this);
    }
}
