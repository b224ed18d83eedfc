/*
 * Robolectric tests for SdkTool's device and app-info calls. They check vibration lengths read
 * back from the shadow Vibrator, toast text decoding, package and channel values, debug ad ids,
 * the privacy page intent, and the refusal each call gives without a host activity.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest extends AppTestSupport {

    /**
     * Asserts that the call reported success, then returns the length of the last vibration the
     * shadow recorded.
     */
    private static long vibrated(Vibrator vibrator, String result) {
        assertTrue(result, result.contains("\"success\":true"));
        return shadowOf(vibrator).getMilliseconds();
    }

    @Test
    public void vibrationUsesTheGivenDurationOrTheDefault() {
        start();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertEquals(120L, vibrated(vibrator, SdkTool.VibrationShort("120")));
        // An empty parameter gives the short default of 50 ms.
        assertEquals(50L, vibrated(vibrator, SdkTool.VibrationShort("")));
        // Text that is not a number, like a negative number, falls back to the long default of 150
        // ms.
        assertEquals(150L, vibrated(vibrator, SdkTool.VibrationLong("abc")));
        assertEquals(150L, vibrated(vibrator, SdkTool.VibrationLong("-5")));
    }

    @Test
    public void toastShowsTheDecodedTextAndRefusesAnEmptyOne() {
        start();
        assertTrue(SdkTool.ShowToast("%E4%BD%A0%E5%A5%BD+world").contains("\"success\":true"));
        idle(0);
        // The parameter is form-decoded: percent escapes become UTF-8 text and + becomes a space.
        assertEquals("你好 world", ShadowToast.getTextOfLatestToast());
        // " + " decodes to blank space, which counts as empty.
        assertTrue(SdkTool.ShowToast(" + ").contains("提示内容为空"));
    }

    @Test
    public void appInfoComesFromThePackageAndTheSettings() throws Exception {
        start();
        assertEquals("com.game.iesdk", SdkTool.GetAppId(""));
        assertEquals("", SdkTool.GetOaId(""));
        assertEquals("hwapk", SdkTool.GetChannel(""));
        JSONObject config = new JSONObject(SdkTool.GetNativeConfig(""));
        assertEquals("com.game.iesdk", config.getString("packageName"));
        assertEquals(Constant.CompanyName, config.getString("companyName"));
        assertEquals(8, config.getInt("age"));
        controller.destroy();
        // After destroy there is no host, so the app id is empty and the config is an empty JSON
        // object.
        assertEquals("", SdkTool.GetAppId(""));
        assertEquals("{}", SdkTool.GetNativeConfig(""));
    }

    @Test
    public void debugSwitchesTheDefaultAdIdsToTheTestIds() {
        start();
        SdkTool.SetIsDebug("1");
        SdkTool.LoadRewardAds("");
        assertTrue(logs("AdTool").contains("广告位ID=" + Constant.RewardTestId));
        SdkTool.SetIsDebug("true");
        // "true" leaves debug off; only the text "1" turned it on, as shown by the test reward id
        // in the log.
        assertFalse(Constant.DEBUG);
    }

    @Test
    public void privacyPageOpensTheCompanysAddress() {
        start();
        assertTrue(SdkTool.ShowPrivacy("").contains("\"success\":true"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://privacy.example/示例工作室/privacy.html?email=contact@studio.example",
                page.getData().toString());
    }

    @Test
    public void callsWithoutTheGamePageReportIt() {
        // With no current activity, each call returns MSG_ACTIVITY_UNAVAILABLE instead of acting.
        assertTrue(SdkTool.ShowToast("hi").contains(SdkTool.MSG_ACTIVITY_UNAVAILABLE));
        assertTrue(SdkTool.VibrationShort("").contains(SdkTool.MSG_ACTIVITY_UNAVAILABLE));
        assertTrue(SdkTool.ExitGame("").contains(SdkTool.MSG_ACTIVITY_UNAVAILABLE));
        assertTrue(SdkTool.ShowPrivacy("").contains(SdkTool.MSG_ACTIVITY_UNAVAILABLE));
    }
}
