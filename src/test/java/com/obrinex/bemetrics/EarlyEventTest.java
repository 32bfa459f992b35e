/*
 * Checks that an event logged before any activity exists is held, then stored with its properties
 * under the same session as the app start event once the first activity's setup begins a session.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static com.obrinex.bemetrics.Stored.event;
import static com.obrinex.bemetrics.Stored.property;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrinex.analytics.Analytic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EarlyEventTest {

    @Test
    public void eventLoggedBeforeTheFirstSessionIsStoredOnceItStarts() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("stage", 1);
        // No activity has been set up yet, so no session exists when this event is logged.
        Analytic.getLoggerApi().logEvent("early", params);

        Robolectric.buildActivity(Activity.class).setup();
        // Three stored events means the early one has joined the two that a first start stores.
        until(() -> Stored.names().size() == 3);

        JSONObject early = event("early");
        assertEquals(1, property(early, "stage").getInt("value"));
        // The held event takes the session id of the session that began after it was logged.
        assertEquals(event("app_start_sys").getLong("session_id"), early.getLong("session_id"));
    }
}
