package com.game.iesdk;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android starts GameApplication and UnityPlayerActivity, then this plays the Unity
 * game's part. Each line of the calls file (-Dcalls) is "MethodName param" for an SdkTool method,
 * or "wait SECONDS" to let the looper's clock run. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample extends AppTestSupport {

    @Test
    public void playTheGamesCalls() throws Exception {
        ShadowLog.stream = System.out;
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            String param = call.length > 1 ? call[1] : "";
            if (call[0].equals("wait")) {
                idle(Math.round(Double.parseDouble(param) * 1000));
                continue;
            }
            Object result = SdkTool.class.getMethod(call[0], String.class).invoke(null, param);
            System.out.println(">> " + line.trim() + "  =>  " + result);
            idle(0);
        }
    }
}
