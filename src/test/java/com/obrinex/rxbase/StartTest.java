/*
 * Uses the application class from the manifest, starts an activity, and checks that the events
 * domain and config group come from the app JSON and the asset config.
 */
package com.obrinex.rxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorvavex.SubwaySimulator3D.SsdApplication;
import com.obrinex.bemetrics.BeMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationFromManifestPublishesAppJsonAndAssetConfig() throws Exception {
        // No Config override, so Robolectric builds the manifest's application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SsdApplication);

        Robolectric.buildActivity(Activity.class).setup();

        assertEquals("https://bh0.gamestudio.example/receiver/api/v2/events", BeMetrics.getMainDomain());
        // The asset config stores the group id as the string "1", which getConfigGroupId returns
        // as the int 1.
        assertEquals("1", Wrapper.appConfigJson.getValue().getJSONObject("acs").getJSONArray("options")
                .getJSONObject(0).getJSONObject("meta").getString("config_group_id"));
        assertEquals(1, BeMetrics.getConfigGroupId());
    }
}
