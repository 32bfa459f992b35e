/*
 * Starts the framework the way the application class does, but with a keys string that is cut off
 * mid-object. It then checks that an activity still comes up, that no keys JSON is published while
 * the app config JSON still is, and that RxJava reports no errors.
 */
package com.obrinex.rxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import com.obrinex.bemetrics.BeMetrics;
import com.obrinex.framework.Framework;
import com.obrinex.gdpr.GDPRManager;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Boots the bus as SsdApplication does, with a keys string that is not JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrokenKeysTest {

    @Test
    public void keysThatAreNotJsonLeaveTheAppRunningWithoutAppJson() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Undeliverable RxJava errors go to this list, so the final assertion can show that none
        // arose.
        RxJavaPlugins.setErrorHandler(errors::add);
        // The keys string ends after a key name, so parsing it as JSON fails.
        Framework.init("{\"inner_id\":", new Class[]{BeMetrics.class, GDPRManager.class});
        // Without these callbacks the activity start would not reach the bus.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallback());

        Robolectric.buildActivity(Activity.class).setup();

        // The keys JSON stays empty, while the app config JSON is published anyway.
        assertNull(Wrapper.keysJson.getValue());
        assertNotNull(Wrapper.appConfigJson.getValue());
        assertEquals(Collections.emptyList(), errors);
    }
}
