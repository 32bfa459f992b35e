/*
 * Checks under Robolectric that SessionManager's first-launch flag, its first-launch-of-day flag
 * and its two session counters behave correctly within one day and after the stored day changes.
 */
package com.ad.flurry.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void firstLaunchAndSessionCountersLiveInAppInstallPreferences() {
        Context context = RuntimeEnvironment.getApplication();

        // A fresh application has nothing stored yet, so both first-launch checks start true.
        assertTrue(SessionManager.isFirstLaunch(context));
        SessionManager.firstLaunch(context);
        assertFalse(SessionManager.isFirstLaunch(context));

        assertTrue(SessionManager.isFirstLaunchOfDay(context));
        SessionManager.firstLaunchOfDay(context);
        assertFalse(SessionManager.isFirstLaunchOfDay(context));
        SessionManager.onStartSession(context);
        SessionManager.onStartSession(context);
        assertEquals(2, SessionManager.getSessionNumber(context));
        // Both counters count the two sessions started on this day.
        assertEquals(2, SessionManager.getSessionDayNumber(context));

        // Another stored day: the day counter starts again, the session counter goes on.
        context.getSharedPreferences("app_install", Context.MODE_PRIVATE).edit().putString("today", "1|0|2000").commit();
        // Overwriting the stored today entry in app_install means it no longer matches today, so
        // the day flag reads true again.
        assertTrue(SessionManager.isFirstLaunchOfDay(context));
        SessionManager.firstLaunchOfDay(context);
        SessionManager.onStartSession(context);
        assertEquals(3, SessionManager.getSessionNumber(context));
        // The session counter reads 3 because it carries over; the day counter reads 1 because it
        // restarted with the one session begun on the new day.
        assertEquals(1, SessionManager.getSessionDayNumber(context));
    }
}
