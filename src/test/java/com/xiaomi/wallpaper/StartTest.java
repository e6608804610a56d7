/*
 * Starts MainActivity with a brand set and checks that the application object exists and that
 * upgrade_provider's getAppInfo replies with a map of channel, versionCode, brand and an imei key
 * that is present but null.
 */
package com.xiaomi.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        Map<?, ?> reply = (Map<?, ?>) new AppHost().call("upgrade_provider", "getAppInfo", null);

        assertNotNull(WallpaperApplication.getApplication());
        // The brand set above comes back lower-cased, both as the channel and as the brand.
        assertEquals("lenovo", reply.get("channel"));
        assertEquals(180802, reply.get("versionCode"));
        assertEquals("lenovo", reply.get("brand"));
        assertTrue(reply.containsKey("imei"));
        assertNull(reply.get("imei"));
    }
}
