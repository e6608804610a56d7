package com.xiaomi.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersThePluginsAndGetAppInfoReplies() {
        ShadowBuild.setBrand("Lenovo");
        MainActivity activity = new AppHost().activity;
        Map<String, Object> reply = new HashMap<>();

        activity.getFlutterView().invokeMethod("plugins.flutter.io/upgrade_provider",
                new MethodCall("getAppInfo", null), result -> reply.putAll((Map<String, Object>) result));

        assertTrue(WallpaperApplication.getApplication() != null);
        assertEquals("lenovo", reply.get("channel"));
        assertEquals(180802, reply.get("versionCode"));
        assertEquals("lenovo", reply.get("brand"));
        assertTrue(reply.containsKey("imei"));
        assertNull(reply.get("imei"));
    }
}
