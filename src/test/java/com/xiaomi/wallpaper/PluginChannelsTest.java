/*
 * Checks three plugin channels through AppHost, each test on its own MainActivity.
 * agreement_privacy_provider opens the agreement or privacy page with the default locale in its
 * query, analysis_provider stores analytics events with or without a string map, and
 * upgrade_provider's getImei asks for phone-state permission before it replies with the device id.
 */
package com.xiaomi.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {

    @Test
    public void agreementOrPrivacyOpensPageForLocale() {
        AppHost host = new AppHost();
        // The locale is set after start, so it is read when the call is made; fr_CA shows language
        // and country joined by an underscore.
        Locale.setDefault(new Locale("fr", "CA"));
        for (boolean isAgreement : new boolean[]{true, false}) {
            // The reply is Boolean true, and an ACTION_VIEW activity starts whose URL ends with
            // eula.html or privacy.html.
            assertEquals(true, host.call("agreement_privacy_provider", "chickAgreementOrPrivacy",
                    Collections.singletonMap("isAgreement", isAgreement)));
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            String page = isAgreement ? "/eula.html?lang=fr_CA" : "/privacy.html?lang=fr_CA";
            assertTrue(intent.getDataString(), intent.getDataString().endsWith(page));
        }
    }

    @Test
    public void analysisStoresEventWithAndWithoutMap() {
        AppHost host = new AppHost();
        Map<String, Object> args = new HashMap<>();
        args.put("eventId", "event_plain");
        assertNull(host.call("analysis_provider", "analysis", args));
        HashMap<String, String> map = new HashMap<>();
        map.put("tab", "hot");
        args.put("eventId", "event_with_map");
        // The map goes under the key "map", and its entries turn up in the stored event's JSON.
        args.put("map", map);
        host.call("analysis_provider", "analysis", args);

        List<String> events = AppHost.analyticsEvents();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("\"id\":\"event_plain\"")));
        assertTrue(events.stream().anyMatch(e -> e.contains("\"id\":\"event_with_map\"") && e.contains("\"tab\":\"hot\"")));
    }

    @Test
    public void imeiRepliesWithPermissionOrAsksForIt() {
        AppHost host = new AppHost();
        // Without READ_PHONE_STATE the call replies null and requests that permission with request
        // code 0.
        assertNull(host.call("upgrade_provider", "getImei", null));
        assertEquals(0, host.pendingPermissionRequest().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                host.pendingPermissionRequest().intent.getStringArrayExtra(AppHost.EXTRA_NAMES)[0]);

        host.answerPermissions(true);
        // The device id is set after granting, so only the second call can return it.
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", host.call("upgrade_provider", "getImei", null));
    }
}
