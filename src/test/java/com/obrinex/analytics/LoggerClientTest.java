/*
 * Publishes on the bus the topics a game would send and checks the analytic events that come out.
 * Inner log events become log events. App events become system events with a _sys suffix. Ad and
 * connectivity topics become ad events named by ad kind. Policy topics carry their policy type.
 * Each test calls record before publishing anything.
 */
package com.obrinex.analytics;

import static com.obrinex.TestSupport.find;
import static com.obrinex.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obrinex.rxbase.Rx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The bus topics that LoggerClient turns into analytic events, published as the game does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerClientTest {

    @Test
    public void innerLogAndAppEventsBecomeLogAndSystemEvents() {
        // The bus delivers on the publishing thread, so every event the calls below cause is
        // already in the list when the assertions run.
        List<Map<String, Object>> published = record();
        Map<String, Object> params = new HashMap<>();
        params.put("stage", 3);

        // Several values are stored as key/value pairs, so this event gets event_name and map
        // keys.
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "stage_done", "map", params);
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "tutorial_done");
        Rx.publish("analytic_inner_log_event", "Game", "event_name", "cheat_sys");
        // An inner event with no event_name is expected to produce nothing; the final count of two
        // log events checks this.
        Rx.publish("analytic_inner_log_event", "Game", "map", params);
        // An app event becomes a system event whose name gains _sys and which also carries the
        // session snapshot.
        Rx.publish("analytic_app_event", "Game", "event_name", "settings", "map", params);

        assertEquals(params, find(published, "analytic_log_event", "stage_done").get("map"));
        assertFalse(find(published, "analytic_log_event", "tutorial_done").containsKey("map"));
        // cheat_sys, whose name already ends in _sys, is expected never to reach the log topic.
        assertNull(find(published, "analytic_log_event", "cheat_sys"));
        Map<String, Object> system = find(published, "analytic_system_event", "settings_sys");
        assertEquals(params, system.get("map"));
        assertTrue(system.containsKey(Analytic.SESSIONS_JSON));
        long logEvents = published.stream().filter(e -> "analytic_log_event".equals(e.get("id"))).count();
        // Two log events: stage_done and tutorial_done, with nothing from cheat_sys or from the
        // nameless event.
        assertEquals(2, logEvents);
    }

    @Test
    public void adEventsAreNamedByKindAndCarryTheirData() {
        List<Map<String, Object>> published = record();
        // A single value goes under value; this behaviour is expected to be added to the data of
        // later ad events.
        Rx.publish("smartads_behaviour", "Game", "behaviour_2");

        Rx.publish("item_shown", "Game", "ad_kind", "interstitial", "analytic_data", adData("unity"));
        Rx.publish("item_clicked", "Game", "ad_kind", "standard", "analytic_data", adData("admob"));
        Rx.publish("item_closed", "Game", "ad_kind", "interstitial");
        Rx.publish("item_rewarded", "Game", "ad_kind", "rewarded", "analytic_data", adData("vungle"));
        Rx.publish("skip_flow", "Game", "map", adData("none"));
        Rx.publish("internet_status_off", "Game");

        // The interstitial show is expected as ads_show_sys, with the network from analytic_data
        // and the earlier behaviour merged into its map.
        Map<?, ?> shown = (Map<?, ?>) find(published, "analytic_ad_event", "ads_show_sys").get("map");
        assertEquals("unity", shown.get("ad_network"));
        assertEquals("behaviour_2", shown.get("smartads_behaviour"));
        // A click on a standard ad is named with a _tech suffix rather than _sys.
        Map<?, ?> clicked = (Map<?, ?>) find(published, "analytic_ad_event", "ads_click_tech").get("map");
        assertEquals("admob", clicked.get("ad_network"));
        // A close published without analytic_data is expected to produce no ads_close_sys event.
        assertNull(find(published, "analytic_ad_event", "ads_close_sys"));
        assertEquals("vungle", ((Map<?, ?>) find(published, "analytic_ad_event", "reward_rewarded_sys").get("map")).get("ad_network"));
        // skip_flow's map is expected unchanged; equals shows the behaviour was not merged here,
        // unlike the show event.
        assertEquals(adData("none"), find(published, "analytic_ad_event", "skip_flow_sys").get("map"));
        // A topic published with no values still yields an event, just without a map key.
        assertFalse(find(published, "analytic_ad_event", "internet_status_off_tech").containsKey("map"));
    }

    @Test
    public void policyEventsGiveSystemEventsWithTheirType() {
        List<Map<String, Object>> published = record();

        // The single value lands under value and is expected back as policy_type in the map of an
        // analytic_ad_event.
        Rx.publish("policy_accepted", "GDPR", "gdpr");
        Rx.publish("policy_revoked", "GDPR", "ccpa");

        assertEquals("gdpr", ((Map<?, ?>) find(published, "analytic_ad_event", "policy_accepted_sys").get("map")).get("policy_type"));
        assertEquals("ccpa", ((Map<?, ?>) find(published, "analytic_ad_event", "policy_revoked_sys").get("map")).get("policy_type"));
    }

    @Test
    public void sessionStartPublishesSdkInfoWithTheAppJsonVersions() {
        List<Map<String, Object>> published = record();

        // No waiting follows, so sdk_info is expected to be published before setup returns.
        Robolectric.buildActivity(Activity.class).setup();

        Map<String, Object> sdkInfo = find(published, "analytic_custom_event", "sdk_info");
        // The sender is expected under the analytic key as the session manager's name.
        assertEquals(SessionManager.SESSION_MANAGER, sdkInfo.get(Analytic.ANALYTIC));
        Map<?, ?> versions = (Map<?, ?>) sdkInfo.get("map");
        assertEquals("3.5.1", versions.get("bemetrics"));
        // The versions map is expected to hold 23 entries, including bemetrics; a change to the
        // versions in the app JSON changes this count.
        assertEquals(23, versions.size());
    }

    /**
     * Builds a new map on each call so each expected value can be compared with the published one
     * by equals.
     */
    private static HashMap<String, Object> adData(String network) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("ad_network", network);
        return data;
    }
}
