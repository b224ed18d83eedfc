package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does (the Application comes from the manifest) and plays the game's part. */
public abstract class AppTestSupport {
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    /** The launcher activity created and resumed, with sign-in and the update check run. */
    protected UnityPlayerActivity start() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        idle(0);
        return activity;
    }

    /** Lets the main looper's clock run. Never used after an exit is confirmed. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected View findTagged(String tag) {
        return ((FrameLayout) activity.findViewById(android.R.id.content)).findViewWithTag(tag);
    }

    protected static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    /** What the game object WXCanvas received through OnAdReward, in order. */
    protected static String rewardsSent() {
        return ShadowLog.getLogsForTag("Unity").stream()
                .map(l -> l.msg.replaceAll(".*OnAdReward\\((.*)\\)$", "$1")).collect(Collectors.joining());
    }

    /** Robolectric keeps static state between tests: end the host, then clear what a process would start without. */
    @After
    public void endProcess() throws Exception {
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
        for (Class<?> type : new Class<?>[] {SdkTool.class, ChannelHelper.class, AdTool.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? (Object) false : kind == long.class ? (Object) 0L : kind == int.class ? (Object) 0 : null);
                }
            }
        }
        setStatic("sNextFullscreenNative", true);
        setStatic("sBannerPosition", "bottom");
        setStatic("sPendingBannerPosition", "bottom");
        Constant.DEBUG = false;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AdTool.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
