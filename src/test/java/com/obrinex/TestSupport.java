package com.obrinex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrinex.rxbase.Wrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TestSupport {

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every event published on the bus from now on.
     */
    public static List<Map<String, Object>> record() {
        List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
        Wrapper.events.subscribe(events::add);
        return events;
    }

    /**
     * The one event of that topic and event_name, or null when there is none.
     */
    public static Map<String, Object> find(List<Map<String, Object>> events, String id, String eventName) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : events) {
            if (id.equals(event.get("id")) && eventName.equals(event.get("event_name"))) {
                if (found != null) {
                    throw new AssertionError("more than one " + eventName);
                }
                found = event;
            }
        }
        return found;
    }
}
