/*
 * Drives the periodic upload with a test clock against the local analytics receiver. Every 15
 * simulated seconds a new block begins, and the older blocks are posted together as one batch. The
 * test follows three outcomes in turn: a 200 deletes the batch, a 400 deletes it without it being
 * accepted, and a 503 keeps it for the next interval.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrinex.analytics.Analytic;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import receiver.AnalyticsReceiver;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void olderBlocksArePostedAndDeletedOnAnAnswerWhileTheCurrentBlockStays() throws Exception {
        TestScheduler clock = new TestScheduler();
        // The upload interval runs on the computation scheduler, so advanceTimeBy decides when 15
        // s have passed.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // The receiver listens on the HTTPS port that the app's events URL uses.
        AnalyticsReceiver receiver = new AnalyticsReceiver(443);
        try {
            Robolectric.buildActivity(Activity.class).setup();
            until(() -> Stored.names().size() == 2);

            // Every 15 s a new block starts and the older ones are posted; 200 deletes them.
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            // Logged after the interval began, so it lands in the new current block, which is not
            // posted.
            Analytic.getLoggerApi().logEvent("in_current_block");
            until(() -> Stored.names().equals(Collections.singletonList("in_current_block")));
            assertEquals(Arrays.asList("app_install_sys", "app_start_sys"), Stored.names(receiver.getAccepted()));

            // A block the receiver refuses (400) is dropped with the rest of its batch.
            BeMetrics.eventsStorage.save("refused-block", "{\"event_name\":\"no_session_or_device\"}");
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            Analytic.getLoggerApi().logEvent("in_next_block");
            until(() -> Stored.names().equals(Collections.singletonList("in_next_block")));
            // The batch held the refused block and the in_current_block block, and both are gone
            // without being accepted, so only the first two events count.
            assertEquals(2, receiver.getAccepted().size());

            // A server error (503) keeps the batch stored, and the next interval posts it again.
            receiver.failWith(503);
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            // The 503 shows up only in the sender's log, because the stored events stay as they
            // were.
            until(() -> ShadowLog.getLogsForTag(SessionSender.TAG).stream().anyMatch(log -> log.msg.equals("status code: 503")));
            assertEquals(Collections.singletonList("in_next_block"), Stored.names());
            // Zero ends the forced failure, so the next post gets 200 again.
            receiver.failWith(0);
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            until(() -> Stored.names().isEmpty());
            assertEquals("in_next_block", receiver.getAccepted().get(2).getString("event_name"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            receiver.stop();
        }
    }
}
