package com.obrinex.rxbase;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * The event bus over Wrapper.events. Every event is a map with "id" (the topic) and "sender";
 * delivery is synchronous on the publishing thread.
 */
public class Rx {

    /**
     * One value is put under "value"; more are read as key/value pairs.
     */
    public static void publish(String id, String sender, Object... values) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("sender", sender);
        if (values.length == 1) {
            event.put("value", values[0]);
        } else {
            for (int i = 0; i + 1 < values.length; i += 2) {
                event.put(String.valueOf(values[i]), values[i + 1]);
            }
        }
        Wrapper.events.onNext(event);
    }

    public static Observable<Map<String, Object>> subscribe(String id) {
        return Wrapper.events.filter(event -> id.equals(event.get("id")));
    }

    /**
     * Events without a value are skipped, since a null can't be emitted.
     */
    public static <T> Observable<T> subscribe(String id, Class<T> clazz) {
        return subscribe(id).filter(event -> event.get("value") != null).map(event -> clazz.cast(event.get("value")));
    }

    public static Observable<String> subscribePublisher(String id) {
        return subscribe(id).map(event -> (String) event.get("sender"));
    }
}
