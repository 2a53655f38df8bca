/*
 * Records events in memory for the session. addEvent builds an ordered name-to-value map from
 * alternating arguments, stamps it with the current time and appends it. getEvents returns a
 * snapshot. Both methods are synchronized on the manager, so events sent from receivers and
 * callbacks are appended one at a time.
 */
package com.ca.mdo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the open session and the events sent in it, in the order they were sent.
 * An app reads them with {@link #getEvents()}.
 */
public class MDOSessionManager {

    /**
     * One recorded event: its type, its values by name and the time it was sent.
     */
    public static final class Event {
        public final String type;
        public final Map<String, Object> values;
        public final long time;

        Event(String type, Map<String, Object> values, long time) {
            this.type = type;
            // The map addEvent builds is not kept anywhere else. Wrapping it means readers get
            // values they cannot change.
            this.values = Collections.unmodifiableMap(values);
            this.time = time;
        }

        @Override
        public String toString() {
            return type + values + "@" + time;
        }
    }

    /**
     * Only openSession sets this flag, and it is public and writable. addEvent itself records
     * events whether or not it is true.
     */
    public boolean mIsSessionOpen = false;
    private final List<Event> events = new ArrayList<>();

    void openSession() {
        mIsSessionOpen = true;
    }

    /**
     * Records an event in the session; keyValues are names each followed by its value.
     */
    synchronized void addEvent(String type, Object... keyValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The loop reads pairs. An odd trailing key is dropped, so ("a", 1, "b") gives {a=1}. A
        // repeated key keeps its first position but takes the later value. A non-String key throws
        // ClassCastException. Null values are kept.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        Event event = new Event(type, values, System.currentTimeMillis());
        CALog.d("Event: " + event);
        events.add(event);
    }

    /**
     * The open session's events, oldest first.
     */
    public synchronized List<Event> getEvents() {
        // Returning a copy lets callers iterate while other threads keep adding events.
        return new ArrayList<>(events);
    }
}
