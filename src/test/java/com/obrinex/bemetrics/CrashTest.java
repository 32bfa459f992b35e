/*
 * Installs a recording default handler and starts bemetrics through an activity, then lets a
 * thread die with a chained exception. It checks that app_crash_sys is stored as non-custom with
 * the full stack text. It also checks that the recording handler still receives that same
 * exception.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static com.obrinex.bemetrics.Stored.event;
import static com.obrinex.bemetrics.Stored.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionIsStoredThenHandedToThePreviousHandler() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before setup, so this handler is the one bemetrics passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Robolectric.buildActivity(Activity.class).setup();
        // Waits for both launch events so startup has finished before the crash.
        until(() -> Stored.names().size() == 2);

        RuntimeException crash = new IllegalStateException("engine failure", new IOException("disk full"));
        Thread gameThread = new Thread(() -> {
            throw crash;
        }, "game-thread");
        gameThread.start();
        // join returns only after the uncaught handler has run on the dying thread, so the stored
        // event can be read at once.
        gameThread.join();

        JSONObject stored = event("app_crash_sys");
        assertFalse(stored.getBoolean("custom"));
        String stacktrace = property(stored, "stacktrace").getString("value");
        // The text starts with the thread's toString, contains the exception with its frames and
        // the cause line, and ends with the cause's "... n more" line.
        assertTrue(stacktrace.startsWith("Thread[game-thread"));
        assertTrue(stacktrace.contains("java.lang.IllegalStateException: engine failure\n\tat com.obrinex.bemetrics.CrashTest"));
        assertTrue(stacktrace.contains("Caused by: java.io.IOException: disk full\n"));
        assertTrue(stacktrace.endsWith(" more\n"));
        assertEquals(Collections.singletonList(crash), handedOn);
    }
}
