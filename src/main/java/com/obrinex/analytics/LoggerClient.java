/*
 * Turns messages from app-wide Rx channels into analytics events and republishes them on analytic
 * channels. The constructor initializes SessionManager with the activity subject, then subscribes
 * to inner log events, session starts, ad events, app events and policy events. Each handler
 * builds an event name with a "_sys" or "_tech" postfix, optionally adds a map, and sends the
 * result through publish. Publish diverts any name ending in "_tech" to the tech channel. Custom
 * log names ending in "_sys" are dropped, and the static customData is merged into log and system
 * event maps.
 */
package com.obrinex.analytics;

import android.util.Pair;

import com.obrinex.rxbase.Rx;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

class LoggerClient implements LoggerApi {

    private static final String SYS_POSTFIX = "_sys";
    private static final String TECH_POSTFIX = "_tech";
    /**
     * Static, so every instance shares it; null means no extra entries are added.
     */
    private static Map<String, Object> customData = null;

    public static Map<String, Object> getCustomData() {
        return customData;
    }

    public static void setCustomData(Map<String, Object> customData) {
        LoggerClient.customData = customData;
    }

    /**
     * Each call below discards the subscription it creates, so the handlers stay active for as
     * long as their channels emit.
     */
    LoggerClient() {
        SessionManager.init(Analytic.getActivity());
        subscribeInnerLogEvent();
        sdkInfo();
        adEvents();
        handleAppEvents();
        gdpr();
    }

    private void subscribeInnerLogEvent() {
        Rx.subscribe("analytic_inner_log_event")
                .doOnNext(params -> {
                    // Messages without event_name are ignored. A "map" value that is not a Map is
                    // left out, and the event is published without a map.
                    if (params.containsKey("event_name")) {
                        if (params.containsKey("map") && (params.get("map") instanceof Map)) {
                            publishLogEvent("analytic_log_event", (String) params.get("event_name"), (Map<String, Object>) params.get("map"));
                        } else {
                            publishLogEvent("analytic_log_event", (String) params.get("event_name"));
                        }
                    }
                })
                .subscribe();
    }

    private void sdkInfo() {
        // Session starts arriving before the first app_json are dropped. Only the first app_json
        // is read, and the entries of its "versions" object are copied as strings; a missing or
        // empty one gives an empty map.
        Rx.subscribePublisher(Analytic.SESSION_START)
                .withLatestFrom(Rx.subscribe("app_json", JSONObject.class).take(1).map(jo -> {
                            JSONObject vs = jo.optJSONObject("versions");
                            Map<String, String> m = new HashMap<>();
                            // names() is null for an empty JSONObject, so a missing or empty
                            // "versions" object gives a loop count of 0.
                            int l = vs == null || vs.names() == null ? 0 : vs.names().length();
                            for (int i = 0; i < l; i++) {
                                // Values pass through optString, so a number 3 is stored as the
                                // string "3".
                                m.put(vs.names().optString(i), vs.optString(vs.names().optString(i)));
                            }
                            return m;
                        }),
                        (session_start, versions) -> Pair.create(session_start, versions))
                .subscribe(analytic_map -> {
                            // Arguments alternate key and value; the session-start payload goes
                            // under "analytic" and the versions map under "map".
                            publish("analytic_custom_event", "event_name", "sdk_info", Analytic.ANALYTIC, analytic_map.first, "map", analytic_map.second);
                        },
                        e -> {
                            // Errors are rethrown instead of being swallowed, as in every handler
                            // of this class.
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    private void adEvents() {
        handleAdEvents("item_closed", "close");
        handleAdEvents("item_clicked", "click");
        handleAdEvents("item_shown", "show");
        handleAdEvents("item_rewarded", "rewarded");
        // postfix reads "id" from each of these messages unless ad_kind is "standard", so they
        // must carry an id.
        handleOtherAdEvents("skip_flow", "internet_status_on", "internet_status_off");
    }

    private void gdpr() {
        Observable.merge(Rx.subscribe("policy_accepted"), Rx.subscribe("policy_revoked"))
                .subscribe(x -> {
                    // An id of x gives the event name x_sys; the policy type goes in the map.
                    String type = (String) x.get("value");
                    String idEvent = (String) x.get("id");
                    Map<String, String> map = new HashMap<>();
                    map.put("policy_type", type);
                    publish("analytic_ad_event", "event_name", idEvent + SYS_POSTFIX, "map", map);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    private void publish(String analytic_event, Object... values) {
        // Any name ending in "_tech", such as "ads_show_tech", goes to the tech channel, whatever
        // channel the caller asked for.
        if (analytic_event.endsWith(TECH_POSTFIX)) {
            Rx.publish(Analytic.ANALYTIC_TECH_EVENT, "Analytic", values);
        } else {
            Rx.publish(analytic_event, "Analytic", values);
        }
    }

    private void publishLogEvent(String analytic_log_event_type, String customEventName, Map<String, Object> map) {
        // The "_sys" suffix is kept for system events, so custom names with it are silently
        // dropped. insertCustomData changes the caller's map in place.
        if (!customEventName.endsWith(SYS_POSTFIX))
            publish(analytic_log_event_type, "event_name", customEventName, "map", insertCustomData(map), Analytic.SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    private void publishLogEvent(String analytic_log_event_type, String customEventName) {
        if (!customEventName.endsWith(SYS_POSTFIX))
            publish(analytic_log_event_type, "event_name", customEventName, Analytic.SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    private void publishSystem(String sysEventName, Map<String, Object> map) {
        // "_sys" is always appended, so system names never collide with custom log names.
        publish("analytic_system_event", "event_name", sysEventName + SYS_POSTFIX, "map", insertCustomData(map), Analytic.SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    private void publishSystem(String sysEventName) {
        publish("analytic_system_event", "event_name", sysEventName + SYS_POSTFIX, Analytic.SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    private void publishAdWithMap(String event_name, Object... values) {
        // Values must come in key/value pairs; an odd count leaves a one-element buffer where
        // get(1) fails. takeLast(1) waits until every pair is applied, so publish runs once. The
        // class check matches HashMap exactly, so ("map", {a:1}) merges a=1, while ("k", 5) stores
        // "k" as "5".
        Observable.just(new LinkedHashMap())
                .flatMap(hm -> {
                    // values are key/value pairs; a HashMap value is merged in as a whole
                    return Observable.fromArray(values).buffer(2)
                            .doOnNext(va -> {
                                if (va.get(1).getClass().toString().equals(HashMap.class.toString())) {
                                    hm.putAll((Map) va.get(1));
                                } else {
                                    hm.put(String.valueOf(va.get(0)),
                                            String.valueOf(va.get(1)));
                                }
                            })
                            .takeLast(1)
                            .map(l -> hm);
                })
                .subscribe(hm -> publish("analytic_ad_event", "event_name", event_name, "map", hm),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    private void handleAdEvents(String ad_event_id, String event_name) {
        // withLatestFrom drops ad events that arrive before the first smartads_behaviour value.
        // That value is written into the nested analytic_data map in place.
        Rx.subscribe(ad_event_id)
                .filter(map -> {
                    // Ad messages without analytic_data are dropped.
                    return map.containsKey("analytic_data");
                })
                .withLatestFrom(Rx.subscribe("smartads_behaviour", String.class),
                        (adnet, smartadsBehaviour) -> {
                            ((Map) adnet.get("analytic_data")).put("smartads_behaviour", smartadsBehaviour);
                            return adnet;
                        })
                .map(adNet -> setAdditionSettings(event_name, adNet))
                .subscribe(event -> {
                    // Only analytic_data is sent on. If it is exactly a HashMap its entries become
                    // the event map; otherwise it is stored under "map" as a string.
                    publishAdWithMap(event.first, "map", event.second.get("analytic_data"));
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    private void handleOtherAdEvents(String... eventIds) {
        for (final String eventId : eventIds) {
            Rx.subscribe(eventId)
                    .subscribe(event -> {
                        // For id "internet_status_on" without ad_kind, postfix gives "_tech", so
                        // publish sends the event to the tech channel.
                        String postfix = postfix(event);
                        if (event.containsKey("map") && (event.get("map") instanceof Map)) {
                            publish("analytic_ad_event", "event_name", eventId + postfix, "map", event.get("map"));
                        } else {
                            publish("analytic_ad_event", "event_name", eventId + postfix);
                        }
                    }, e -> {
                        throw new OnErrorNotImplementedException(e);
                    });
        }
    }

    private void handleAppEvents() {
        Rx.subscribe("analytic_app_event")
                .subscribe(event -> {
                    if (event.containsKey("map") && (event.get("map") instanceof Map)) {
                        // App events always become "<name>_sys" on analytic_system_event, with
                        // customData merged into their map.
                        publishSystem((String) event.get("event_name"), (Map) event.get("map"));
                    } else {
                        publishSystem((String) event.get("event_name"));
                    }
                }, (e) -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    private Pair<String, Map<String, Object>> setAdditionSettings(String event_name, Map<String, Object> adNet) {
        // ad_kind "rewarded" with action "show" gives "reward_show". Any other kind gives
        // "ads_show".
        String s = ("rewarded".equals(adNet.get("ad_kind")) ? "reward_" : "ads_") + event_name;
        String postfix = postfix(adNet);
        return Pair.create(s + postfix, adNet);
    }

    private static String postfix(Map<String, Object> eventMap) {
        // ad_kind "standard" wins first and gives "_tech". Otherwise the two internet status ids
        // give "_tech", and everything else gives "_sys". For example, a rewarded show with
        // another id becomes "reward_show_sys".
        return (eventMap.containsKey("ad_kind") && (eventMap.get("ad_kind")).equals("standard")) ? TECH_POSTFIX : ((eventMap.get("id")).equals("internet_status_on")
                || (eventMap.get("id")).equals("internet_status_off")) ? TECH_POSTFIX : SYS_POSTFIX;
    }

    private Map<String, Object> insertCustomData(Map<String, Object> map){
        /**
         * add data to inner Log-event map, which can reset by custom params
         */
        if(customData != null) {
            // customData entries overwrite caller keys of the same name. When customData is set,
            // the map must be non-null and mutable.
            for (Map.Entry<String, Object> entry : customData.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    @Override
    public void logEvent(String eventName) {
        // Takes the same path as inner log events, so the "_sys" filter and the sessions JSON
        // apply here too.
        publishLogEvent("analytic_log_event", eventName);
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> parameters) {
        publishLogEvent("analytic_log_event", eventName, parameters);
    }

    @Override
    public void logRevenue(String productID, float price, int quantity) {
        // Publishes directly instead of through publish, so there is no tech rerouting, no
        // customData and no sessions JSON.
        Rx.publish("analytic_revenue_log_event", "Analytic",
                "product_id", productID,
                "price", price,
                "quantity", quantity);
    }

    @Override
    public void logRevenueWithData(String productID, float price, int quantity, String type, String receipt, Map<String, Object> parameters) {
        // Same message as logRevenue, with the parameters map added under "map".
        Rx.publish("analytic_revenue_log_event", "Analytic",
                "product_id", productID,
                "price", price,
                "quantity", quantity,
                "map", parameters);
    }
}
