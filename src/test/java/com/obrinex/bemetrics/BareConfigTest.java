/*
 * Starts the framework by hand with a minimal app JSON and a config whose acs has an empty options
 * list. It checks that bemetrics still stores two events and that app_start_sys defaults
 * config_group_id to -1 and library to an empty object. It also checks that RxJava reported no
 * errors.
 */
package com.obrinex.bemetrics;

import static com.obrinex.TestSupport.until;
import static com.obrinex.bemetrics.Stored.event;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.obrinex.framework.Framework;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Rx;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Boots the bus as SsdApplication does, with an app JSON that has no versions object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BareConfigTest {

    @Test
    public void appJsonWithoutVersionsAndConfigWithoutGroupStillRecordEvents() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Errors go into a list instead of being rethrown, so anything RxJava would otherwise
        // report is visible to the last assertion.
        RxJavaPlugins.setErrorHandler(errors::add);
        // The module classes are kept in this order, since Framework passes them on in a
        // LinkedHashSet.
        Framework.init("{\"inner_id\":\"android.1.test\"}", new Class[]{BeMetrics.class, GDPRManager.class});
        // Registers the lifecycle bridge so the activity below reaches ActivityCallback's streams.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCallback());
        // Taken ahead of the asset's config, which has a smartads_behaviour option.
        Rx.publish("app_config_json", "Game", new JSONObject("{\"acs\":{\"options\":[]}}"));

        Robolectric.buildActivity(Activity.class).setup();
        // Two stored events are expected, but only their count is waited on here.
        until(() -> Stored.names().size() == 2);

        JSONObject start = event("app_start_sys");
        assertEquals(-1, start.getInt("config_group_id"));
        // With no versions object in the app JSON, library is stored as the text {}.
        assertEquals("{}", start.getString("library"));
        assertEquals(Collections.emptyList(), errors);
    }
}
