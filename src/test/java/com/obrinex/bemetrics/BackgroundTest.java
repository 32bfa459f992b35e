/*
 * Checks what the bemetrics store holds across a hide and a long absence. On launch it expects
 * app_start_sys, and on hiding the UI app_hide_sys with the same session id. After a resume beyond
 * the timeout it expects a new app_start_sys with a larger session id.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static com.obrinex.bemetrics.Stored.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void hideIsStoredAndALongAbsenceStartsANewSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Not the first launch: no app_install_sys.
        app.getSharedPreferences("app_install", Context.MODE_PRIVATE).edit().putBoolean("first_launch", false).commit();

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // Waits, since the start event may be stored after setup returns.
        until(() -> Stored.names().equals(Collections.singletonList("app_start_sys")));
        long firstSession = event("app_start_sys").getLong("session_id");

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Checked without waiting, so the hide event is expected to be stored during onTrimMemory
        // itself.
        assertEquals(Arrays.asList("app_start_sys", "app_hide_sys"), Stored.names());
        assertEquals(firstSession, event("app_hide_sys").getLong("session_id"));

        // Sleeps over a second so the new session starts measurably later than the first.
        Thread.sleep(1100);
        // Backdating the end timer by six minutes makes the resume count as a return after the
        // five-minute limit.
        app.getSharedPreferences("analytic_base_preference", Context.MODE_PRIVATE).edit()
                .putLong("session_end_track_timer", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        game.pause().resume();

        List<JSONObject> events = Stored.events();
        // Exactly three events: the hide adds one, and the return adds one start, with nothing
        // else recorded.
        assertEquals(3, events.size());
        JSONObject reopened = events.get(2);
        assertEquals("app_start_sys", reopened.getString("event_name"));
        assertTrue(reopened.getLong("session_id") > firstSession);
    }
}
