/*
 * Walks the analytics session manager through a first launch, a short trip to the background, two
 * long absences and a day change. It checks the counters, the duration and the first-launch event
 * through SessionInfoApi and the stored app_install JSON. A background visit is simulated by a
 * UI-hidden trim followed by pause and resume. A long absence is simulated by backdating the
 * stored end timer.
 */
package com.obrinex.analytics;

import static com.obrinex.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;

import com.obrinex.rxbase.Rx;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionsStartOnFirstActivityAndAfterFiveMinutesInBackground() throws Exception {
        List<Object> firstLaunch = new CopyOnWriteArrayList<>();
        // Subscribed before the activity starts, so the single first-launch event is captured.
        Rx.subscribe("first_launch_event").subscribe(firstLaunch::add);
        SessionInfoApi info = Analytic.getSessionInfoApi();
        SharedPreferences install = app.getSharedPreferences("app_install", Context.MODE_PRIVATE);

        // However late the io threads run, the first launch stores both its flag and its session.
        TestScheduler lateIo = new TestScheduler();
        // A TestScheduler is installed for io only while the activity is set up, so io work is
        // held back until triggerActions runs it after the main-thread steps. This shows the
        // first-launch writes survive that ordering.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> lateIo);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        RxJavaPlugins.setIoSchedulerHandler(null);
        lateIo.triggerActions();
        until(() -> info.getSessionNumber() == 1 && firstLaunch.size() == 1);
        // The first_launch flag inside the stored JSON must be false once the first launch has
        // been recorded.
        assertFalse(new JSONObject(install.getString("analytic_json", null)).getBoolean("first_launch"));
        assertEquals(1, info.getSessionDayNumber());
        // Waits just over a second so the duration read next is at least 1.
        Thread.sleep(1100);
        assertTrue(info.getSessionDuration() >= 1);

        // Back within five minutes: the session goes on.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        game.pause().resume();
        // A short absence keeps the session, so its duration is not reset.
        assertTrue(info.getSessionDuration() >= 1);

        returnAfterSixMinutes(game);
        // The duration resets to 0 at once, but the new session number may arrive later, so it is
        // waited for.
        assertEquals(0, info.getSessionDuration());
        until(() -> info.getSessionNumber() == 2);
        assertEquals(2, info.getSessionDayNumber());

        // On a new day the day counter restarts.
        JSONObject stored = new JSONObject(install.getString("analytic_json", null)).put("today", "1|0|2000");
        // The rewritten today value inside the stored JSON makes the next session fall on another
        // day.
        install.edit().putString("analytic_json", stored.toString()).commit();
        returnAfterSixMinutes(game);
        until(() -> info.getSessionNumber() == 3);
        assertEquals(1, info.getSessionDayNumber());
        // Later sessions never emit first_launch_event again.
        assertEquals(1, firstLaunch.size());
    }

    /**
     * Hides the UI, then backdates session_end_track_timer by six minutes so the resume falls past
     * the five-minute window.
     */
    private void returnAfterSixMinutes(ActivityController<Activity> game) {
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.getSharedPreferences("analytic_base_preference", Context.MODE_PRIVATE).edit()
                .putLong("session_end_track_timer", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        game.pause().resume();
    }
}
