/*
 * Drives the public logging interface after a real session has begun, recording bus events to
 * check what each call publishes. Plain and parameterised events are expected with custom data
 * merged in and a session snapshot attached. app_start_sys is expected to be held back from the
 * log topic. Revenue events are expected to carry their own fields.
 */
package com.obrinex.analytics;

import static com.obrinex.TestSupport.find;
import static com.obrinex.TestSupport.record;
import static com.obrinex.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerApiTest {

    @Test
    public void logAndRevenueEventsArePublishedWithCustomDataAndSessions() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // Creating an activity starts the first session; waiting for session number 1 makes sure
        // the snapshots below carry it.
        until(() -> Analytic.getSessionInfoApi().getSessionNumber() == 1);
        // record subscribes from this point, so only events caused by the calls below are
        // collected.
        List<Map<String, Object>> published = record();
        Map<String, Object> custom = new HashMap<>();
        custom.put("level", 7);
        Analytic.setCustomData(custom);
        LoggerApi logger = Analytic.getLoggerApi();

        logger.logEvent("menu_opened");
        Map<String, Object> params = new HashMap<>();
        params.put("item", "sword");
        params.put("level", 1);
        logger.logEvent("item_bought", params);
        logger.logEvent("app_start_sys");
        logger.logEvent("app_start_sys", new HashMap<>());
        logger.logRevenue("coins", 0.99f, 2);
        Map<String, Object> receiptData = new HashMap<>();
        receiptData.put("store", "play");
        logger.logRevenueWithData("gems", 1.99f, 1, "inapp", "receipt", receiptData);

        Map<String, Object> plain = find(published, "analytic_log_event", "menu_opened");
        // With no parameters given, no map key is expected at all, not even an empty map.
        assertFalse(plain.containsKey("map"));
        // The snapshot is a JSONObject keyed by the session manager's name.
        JSONObject sessions = (JSONObject) plain.get(Analytic.SESSIONS_JSON);
        assertEquals(1, sessions.getJSONObject("SessionManager").getInt("session_number"));

        Map<String, Object> withParams = find(published, "analytic_log_event", "item_bought");
        Map<?, ?> map = (Map<?, ?>) withParams.get("map");
        assertEquals("sword", map.get("item"));
        // level is 1 in the event's parameters but 7 in the custom data; 7 is expected, so custom
        // data overrides a parameter with the same key.
        assertEquals(7, map.get("level"));
        assertEquals(1, ((JSONObject) withParams.get(Analytic.SESSIONS_JSON)).getJSONObject("SessionManager").getInt("session_day_number"));

        // Neither form of the app_start_sys call may reach the log topic, and find returns null
        // only when no such event exists.
        assertNull(find(published, "analytic_log_event", "app_start_sys"));

        int revenues = 0;
        for (Map<String, Object> event : published) {
            if ("analytic_revenue_log_event".equals(event.get("id"))) {
                revenues++;
                if ("coins".equals(event.get("product_id"))) {
                    // The price stays a boxed Float, so it is compared with 0.99f and not with the
                    // double 0.99.
                    assertEquals(0.99f, event.get("price"));
                    assertEquals(2, event.get("quantity"));
                } else {
                    assertEquals("gems", event.get("product_id"));
                    // The receipt map is expected unchanged; because equals compares every entry,
                    // this shows custom data is not merged into revenue events.
                    assertEquals(receiptData, event.get("map"));
                }
            }
        }
        // Exactly one revenue event is expected per revenue call.
        assertEquals(2, revenues);
    }
}
