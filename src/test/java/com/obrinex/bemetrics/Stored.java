/*
 * Gives tests a read-only view of what BeMetrics wrote to its events storage. Each call of
 * events() reads every stored block again and parses each stored string as JSON, and the name and
 * event lookups build on that list, so results reflect the store at the moment of the call.
 */
package com.obrinex.bemetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what BeMetrics stored in its SQLite store.
 */
final class Stored {

    static List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        // Before the storage is created, nothing has been stored, so the list is empty.
        if (BeMetrics.eventsStorage != null) {
            List<String> blocks = BeMetrics.eventsStorage.readBlocksIds();
            // With no blocks there is nothing to read, so read() is skipped.
            if (!blocks.isEmpty()) {
                for (String event : BeMetrics.eventsStorage.read(blocks)) {
                    events.add(new JSONObject(event));
                }
            }
        }
        return events;
    }

    static List<String> names() throws JSONException {
        return names(events());
    }

    static List<String> names(List<JSONObject> events) throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("event_name"));
        }
        return names;
    }

    /**
     * Returns the first stored event with that name; when there is none, the AssertionError fails
     * the calling test with the missing name.
     */
    static JSONObject event(String name) throws JSONException {
        for (JSONObject event : events()) {
            if (name.equals(event.getString("event_name"))) {
                return event;
            }
        }
        throw new AssertionError("no stored " + name);
    }

    /**
     * The property of that name in the event's event_properties, or null.
     */
    static JSONObject property(JSONObject event, String name) throws JSONException {
        // An event without event_properties throws JSONException here instead of returning null.
        JSONArray properties = event.getJSONArray("event_properties");
        for (int i = 0; i < properties.length(); i++) {
            if (name.equals(properties.getJSONObject(i).getString("name"))) {
                return properties.getJSONObject(i);
            }
        }
        return null;
    }
}
