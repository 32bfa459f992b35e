/*
 * Checks that, while the advertising-id lookup has not finished, logged events wait instead of
 * being stored, and that only the newest hundred of them are stored once it completes.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obrinex.analytics.Analytic;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitingEventsTest {

    @Test
    public void atMostTheLastHundredEventsWaitForTheDeviceParameters() throws Exception {
        // The advertising-id lookup runs on a new thread; here it waits until triggered.
        TestScheduler adIdLookup = new TestScheduler();
        // Every new-thread task now waits in adIdLookup until it is triggered.
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> adIdLookup);
        Robolectric.buildActivity(Activity.class).setup();
        for (int i = 1; i <= 120; i++) {
            Analytic.getLoggerApi().logEvent("waiting_" + i);
        }
        // Nothing is stored before the device parameters are known.
        assertTrue(Stored.names().isEmpty());

        // Completes the lookup and releases the waiting events.
        adIdLookup.triggerActions();

        List<String> names = Stored.names();
        // Of the 120 logged events, the oldest 20 were dropped, which leaves waiting_21 to
        // waiting_120.
        assertEquals(100, names.size());
        assertTrue(names.contains("waiting_21"));
        assertTrue(names.contains("waiting_120"));
        assertFalse(names.contains("waiting_20"));
    }
}
