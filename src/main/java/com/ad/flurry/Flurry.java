/*
 * Bridges events on the app's Rx bus to FlurryAgent, with every subscription made once in the
 * static initializer when the class loads. Each activity creation is paired with the first
 * app_json object to start the agent. A creation that arrives before app_json has been published
 * is dropped by withLatestFrom. Activity start and stop open and close Flurry sessions. The event
 * streams are turned by makeMap into an event name plus string attributes. For some streams these
 * attributes include session counters read from the event's sessions_json.
 */
package com.ad.flurry;

import android.content.Context;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;

public class Flurry extends Wrapper {
    private static final String FLURRY = "Flurry";

    /**
     * Reads DEBUG from the BuildConfig class under the context's package name by reflection. When
     * that class or field cannot be found or read, the exception is printed and the default of
     * true is kept, so agent logging stays on.
     */
    private static boolean isDebugBuild(Context context) {
        boolean debug = true;
        try {
            Class cls = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = cls.getField("DEBUG");
            debug = (boolean) field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return debug;
    }

    static {
        /*
        onCreate
         */
        Rx.subscribeToLifecycle("activity_on_create")
                .withLatestFrom(
                        Rx.subscribe("app_json", JSONObject.class).take(1),
                        (context, appJson) -> new Pair<>(context, appJson)
                )
                .subscribe(Flurry::startAgent, Flurry::propagateError);

        /*
        onStart/onStop
         */
        Rx.subscribeToLifecycle("activity_on_start")
                .subscribe(context -> FlurryAgent.onStartSession(context),
                        Flurry::propagateError);

        Rx.subscribeToLifecycle("activity_on_stop")
                .subscribe(context -> FlurryAgent.onEndSession(context),
                        Flurry::propagateError);

        /*
        log events
         */
        Rx.subscribe("analytic_system_event")
                .mergeWith(Rx.subscribe("analytic_log_event"))
                .map(Flurry::makeMap)
                .subscribe(Flurry::logEvent, Flurry::propagateError);

        // A timed event starts on analytic_log_timed_event and ends on analytic_end_timed_event.
        // Each timed-event subscription needs its own makeMap call, because the map is built per
        // subscriber.
        Rx.subscribe("analytic_log_timed_event")
                .map(Flurry::makeMap)
                .subscribe(Flurry::logTimedEvent, Flurry::propagateError);

        Rx.subscribe("analytic_end_timed_event")
                .map(Flurry::makeMap)
                .subscribe(Flurry::endTimedEvent, Flurry::propagateError);

        // Ad events pass through unfiltered, while custom events are kept only when their
        // "analytic" entry equals "Flurry". Both go through toMapWithoutSession, so they are
        // logged without session numbers and need not carry sessions_json.
        Rx.subscribe("analytic_ad_event")
                .mergeWith(Rx.subscribe("analytic_custom_event")
                        .filter(map -> map.get("analytic").equals(FLURRY)))
                .map(Flurry::toMapWithoutSession)
                .subscribe(Flurry::logCustomEvent, Flurry::propagateError);
    }

    /**
     * Runs for each activity creation that arrives after the first app_json. The agent's key is
     * the "FlurryID" string, which optString reads without throwing when it is absent. The
     * listener announces session_start on the bus with the "Flurry" tag.
     */
    static void startAgent(Pair<Context, JSONObject> pair) {
        new FlurryAgent.Builder()
                .withLogEnabled(isDebugBuild(pair.first))
                .withListener(Flurry::publishSessionStart)
                .build(pair.first, pair.second.optString("FlurryID"));
    }

    static void publishSessionStart() {
        Rx.publish("session_start", "Flurry");
    }

    static void logEvent(Pair<String, Map<String, String>> pair) {
        FlurryAgent.logEvent(pair.first, pair.second);
    }

    static void logTimedEvent(Pair<String, Map<String, String>> pair) {
        FlurryAgent.logEvent(pair.first, pair.second, true);
    }

    static void logCustomEvent(Pair<String, Map<String, String>> pair) {
        FlurryAgent.logEvent(pair.first, pair.second);
    }

    static void endTimedEvent(Pair<String, Map<String, String>> pair) {
        FlurryAgent.endTimedEvent(pair.first, pair.second);
    }

    /**
     * Every subscription's error handler: it rethrows, wrapped, so a stream failure is surfaced
     * instead of ending the subscription silently.
     */
    static void propagateError(Throwable throwable) { throw new OnErrorNotImplementedException(throwable); }

    static Pair<String, Map<String, String>> makeMap(Map<String, Object> rxMap) { return makeMap(rxMap, true); }

    static Pair<String, Map<String, String>> toMapWithoutSession(Map<String, Object> rxMap) {
        return makeMap(rxMap, false);
    }

    /**
     * Builds the (event name, attributes) pair handed to FlurryAgent. With insertSessionInfo set,
     * rxMap is expected to hold a JSONObject under "sessions_json", whose "Flurry" object supplies
     * the two session counters as strings, each defaulting to "0".
     */
    private static Pair<String, Map<String, String>> makeMap(Map<String, Object> rxMap,
                                                            boolean insertSessionInfo) {
        String eventName = (String) rxMap.get("event_name");
        Map<String, String> map = new HashMap<>();
        if (insertSessionInfo) {
            JSONObject sessionJson = (JSONObject) rxMap.get("sessions_json");
            JSONObject flurrySession = sessionJson.optJSONObject(FLURRY);
            // A sessions_json without a Flurry entry adds no session keys. Example:
            // {"Flurry":{"session_number":3}} yields session_number "3" and session_day_number
            // "0".
            if (flurrySession != null) {
                map.put("session_number", String.valueOf(
                        flurrySession.optInt("session_number", 0)));
                map.put("session_day_number", String.valueOf(
                        flurrySession.optInt("session_day_number", 0)));
            }
        }
        // Caller attributes are copied after the session keys, so a caller entry named
        // session_number replaces the computed one. The value stored under "map" must be a HashMap
        // for this cast to succeed.
        HashMap<String, String> additionalMap = (HashMap<String, String>) rxMap.get("map");
        if (additionalMap != null) {
            map.putAll(additionalMap);
        }
        return Pair.create(eventName, map);
    }
}
