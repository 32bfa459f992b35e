/*
 * Seeds the stored event counter, starts an activity, then sends events through the analytics
 * logger and several bus topics. It checks which of them become stored session JSON, what they are
 * stored as, and which device, app and library fields each stored event carries. It also checks
 * how sequence numbers continue from the seeded counter and how property values are typed.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static com.obrinex.bemetrics.Stored.event;
import static com.obrinex.bemetrics.Stored.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.obrinex.analytics.Analytic;
import com.obrinex.rxbase.Rx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void everyAnalyticEventIsStoredAsSessionJsonInTheCurrentBlock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The counter is seeded with 10, so the next stored events take 11, 12 and 13 in order.
        app.getSharedPreferences("data_preference", Context.MODE_PRIVATE).edit().putInt("num_key", 10).commit();

        Robolectric.buildActivity(Activity.class).setup();
        // The two system events that a fresh start stores.
        until(() -> Stored.names().size() == 2);
        JSONObject install = event("app_install_sys");
        assertEquals(11, install.getInt("sequence_number"));
        assertEquals(12, event("app_start_sys").getInt("sequence_number"));

        Map<String, Object> params = new HashMap<>();
        params.put("count", 3);
        params.put("ratio", 0.5);
        params.put("name", "sword");
        params.put("total", 5_000_000_000L);
        params.put("note", null);
        Analytic.getLoggerApi().logEvent("item_bought", params);
        // Stored under the name "settings_sys", with the suffix added to the given name.
        Rx.publish("analytic_app_event", "Game", "event_name", "settings");
        Rx.publish("analytic_log_timed_event", "Game", "event_name", "level_timer");
        Rx.publish(Analytic.ANALYTIC_TECH_EVENT, "Game", "event_name", "fps_tech");
        // This topic adds no stored event: the expected eight names below do not include it.
        Rx.publish("smartads_behaviour", "Game", "behaviour_2");
        HashMap<String, Object> adData = new HashMap<>();
        adData.put("ad_network", "unity");
        // Stored as ads_show_sys, with each analytic_data entry (here ad_network) becoming one of
        // its properties.
        Rx.publish("item_shown", "Game", "ad_kind", "interstitial", "analytic_data", adData);
        // A custom event is stored only when its analytic field is "bemetrics"; the "other" one
        // below is left out.
        Rx.publish("analytic_custom_event", "Game", "event_name", "chest_opened", "analytic", "bemetrics");
        Rx.publish("analytic_custom_event", "Game", "event_name", "other_opened", "analytic", "other");

        until(() -> Stored.names().size() == 8);
        assertEquals(new HashSet<>(Arrays.asList("app_install_sys", "app_start_sys", "item_bought", "settings_sys",
                "level_timer", "fps_tech", "ads_show_sys", "chest_opened")), new HashSet<>(Stored.names()));
        // All eight events share one block, because no block interval has passed.
        assertEquals(1, BeMetrics.eventsStorage.readBlocksIds().size());

        JSONObject bought = event("item_bought");
        // Continues the seeded sequence after install (11) and start (12).
        assertEquals(13, bought.getInt("sequence_number"));
        assertEquals(install.getLong("session_id"), bought.getLong("session_id"));
        // Only events logged through the logger API are marked custom; system and ad events are
        // not.
        assertTrue(bought.getBoolean("custom"));
        assertFalse(install.getBoolean("custom"));
        assertFalse(event("ads_show_sys").getBoolean("custom"));
        assertEquals("int", property(bought, "count").getString("type"));
        assertEquals(3, property(bought, "count").getInt("value"));
        assertEquals("float", property(bought, "ratio").getString("type"));
        assertEquals(0.5, property(bought, "ratio").getDouble("value"), 0);
        assertEquals("string", property(bought, "name").getString("type"));
        // 5,000,000,000 does not fit in an int, so the stored value is capped at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, property(bought, "total").getInt("value"));
        // A null parameter is stored as the string "null" rather than being dropped.
        assertEquals("null", property(bought, "note").getString("value"));
        assertEquals("unity", property(event("ads_show_sys"), "ad_network").getString("value"));

        String deviceId = app.getSharedPreferences("data_preference", Context.MODE_PRIVATE).getString("device_id_key", null);
        // The stored device id has 36 characters, the length of a hyphenated UUID string.
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, bought.getString("device_id"));
        assertEquals("android", bought.getString("os_name"));
        // Robolectric's active network is a mobile one.
        assertEquals("wwan", bought.getString("connection_type"));
        // The bundle, config group, inner id and versions all come from the app's configuration,
        // not from the test.
        assertEquals("com.lorvavex.SubwaySimulator3D", bought.getString("bundle_id"));
        assertEquals(1, bought.getInt("config_group_id"));
        assertEquals("android.573153.google-play", bought.getString("inner_id"));
        assertEquals("3.9.4", bought.getString("version_name"));
        assertEquals(433, bought.getInt("technical_version"));
        assertEquals("3.5.1", new JSONObject(bought.getString("library")).getString("bemetrics"));
    }
}
