/*
 * Batches routed values per window and turns them into Avro records for a sink. Callers start the
 * window and then enqueue items. In immediate mode each item is published on its own; otherwise
 * items wait in the accumulator until drain or stop flushes them. publish groups items by full
 * topic name and then by timestamp, and folds each group into a per-topic map of last field
 * values, so a record carries every field seen so far for its topic. Locks guard the accumulator
 * and the last-values map, which several threads can reach.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * Collects the routed values of its topics and publishes them as records: at once in immediate
 * mode, else each time it is drained. Values of one topic with the same time make one record,
 * whose other fields keep the last values the window had for them.
 */
class PublicationWindow {

    /** Where the records of a topic go. */
    interface RecordSink {

        void publish(PublicationNamespace ns, String fullTopicName, Schema schema, List<GenericRecord> records);
    }

    /** One routed value. */
    static class Item {

        final PublicationNamespace ns;
        final PublicationRoute route;
        final Object value;
        final long timestamp;

        Item(PublicationNamespace ns, PublicationRoute route, Object value, long timestamp) {
            this.ns = ns;
            this.route = route;
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    private final String name;
    private final String taskName;
    private final RecordSink sink;
    /**
     * Volatile, so enqueue sees a switch made by setPublishImmediately on another thread without
     * taking a lock.
     */
    private volatile boolean publishImmediately;
    private volatile boolean running;
    /**
     * Guarded by its own monitor, it keeps items in arrival order until they are flushed.
     */
    private final List<Item> accumulator = new ArrayList<>();
    /**
     * Keyed by full topic name, then by field name. It is never cleared, so a field keeps its
     * value across flushes until a new one arrives.
     */
    private final Map<String, Map<String, Object>> lastValuesByTopic = new HashMap<>();

    PublicationWindow(String name, String taskName, boolean publishImmediately, RecordSink sink) {
        this.name = name;
        this.taskName = taskName;
        this.publishImmediately = publishImmediately;
        this.sink = sink;
    }

    void start() {
        running = true;
    }

    /** Publishes what was collected and takes no more values. */
    void stop() {
        // Clearing running under the accumulator lock means no enqueue can add an item after this
        // point, so the flush below catches the last of them.
        synchronized (accumulator) {
            running = false;
        }
        flushAccumulator();
    }

    void enqueue(Item item) {
        // This unlocked check drops items before start or after stop without locking. The same
        // check repeated under the lock settles the race with stop.
        if (!running) {
            return;
        }
        if (publishImmediately) {
            publish(List.of(item));
        } else {
            synchronized (accumulator) {
                if (running) {
                    accumulator.add(item);
                }
            }
        }
    }

    void drain() {
        flushAccumulator();
    }

    /**
     * Copies and clears the accumulator under the lock, then publishes outside it, so enqueue is
     * not blocked while records are built. An empty accumulator publishes nothing.
     */
    void flushAccumulator() {
        List<Item> items;
        synchronized (accumulator) {
            items = new ArrayList<>(accumulator);
            accumulator.clear();
        }
        publish(items);
    }

    /**
     * Synchronized on the window, so immediate publishes and flushes do not interleave their
     * updates to the last-values map. For example, items a=1 and b=2 at time 100, then a=3 at time
     * 200 on one topic, give two records: {a=1, b=2} and {a=3, b=2}.
     */
    private synchronized void publish(List<Item> items) {
        Map<String, Map<Long, List<Item>>> byTopic = new LinkedHashMap<>();
        for (Item i : items) {
            byTopic.computeIfAbsent(i.ns.fullTopicName(i.route.getTopicShortName()), k -> new LinkedHashMap<>())
                    .computeIfAbsent(i.timestamp, k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, Map<Long, List<Item>>> t : byTopic.entrySet()) {
            Map<String, Object> last = lastValuesByTopic.computeIfAbsent(t.getKey(), k -> new HashMap<>());
            List<GenericRecord> records = new ArrayList<>();
            PublicationNamespace ns = null;
            String shortName = null;
            for (List<Item> sameTime : t.getValue().values()) {
                for (Item i : sameTime) {
                    last.put(i.route.getFieldName(), i.value);
                    ns = i.ns;
                    shortName = i.route.getTopicShortName();
                }
                // Each topic entry holds at least one item, so ns and shortName are set before
                // this line runs.
                records.add(ns.newRecord(shortName, last));
            }
            sink.publish(ns, t.getKey(), ns.schemaForShortName(shortName), records);
        }
    }

    void setPublishImmediately(boolean publishImmediately) {
        this.publishImmediately = publishImmediately;
    }

    boolean isPublishImmediately() {
        return publishImmediately;
    }

    String getName() {
        return name;
    }

    String getTaskName() {
        return taskName;
    }
}
