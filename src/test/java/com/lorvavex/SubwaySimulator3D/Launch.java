package com.lorvavex.SubwaySimulator3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import receiver.AnalyticsReceiver;

/**
 * Starts the program as its host does: Robolectric creates SsdApplication from the manifest, and a
 * plain Activity stands in for the game's engine activity. The main looper is idled for
 * launch.seconds (default 20) while the program runs; uploads go to the receiver stand-in.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AnalyticsReceiver receiver = new AnalyticsReceiver(443);
        try {
            Robolectric.buildActivity(Activity.class).setup();
            long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 20) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            receiver.stop();
        }
    }
}
