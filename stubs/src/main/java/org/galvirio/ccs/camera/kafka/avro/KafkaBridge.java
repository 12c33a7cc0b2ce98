/*
 * Publishing encodes accepted records one after another into one buffer, whose length is the
 * request size; records of an unregistered topic or failing validation are skipped but still
 * counted in the total, and reads take the lock that appends hold.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.galvirio.ccs.command.annotations.Command;

/**
 * Stand-in for the bridge to the Kafka servers, which can't be had here: a component that keeps
 * the topics registered on it and the last 100 records published on each. A record is published
 * when its topic is registered and it is valid for its schema; it is counted in Avro binary.
 */
public class KafkaBridge {

    private static final int KEPT = 100;
    private final Map<String, Deque<GenericRecord>> topics = new ConcurrentHashMap<>();

    public List<String> listTopics() {
        return new ArrayList<>(topics.keySet());
    }

    public boolean registerKafkaTopic(Topic topic) {
        return topics.putIfAbsent(topic.getFullName(), new LinkedList<>()) == null;
    }

    public RequestResult publishRecordsForSchema(String fullTopicName, Schema schema, List<GenericRecord> records) {
        long start = System.currentTimeMillis();
        Deque<GenericRecord> kept = topics.get(fullTopicName);
        int published = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(bytes, null);
        for (GenericRecord r : records) {
            if (kept == null || !GenericData.get().validate(schema, r)) {
                continue;
            }
            try {
                writer.write(r, encoder);
                encoder.flush();
            } catch (IOException x) {
                continue;
            }
            synchronized (kept) {
                kept.addLast(r);
                if (kept.size() > KEPT) {
                    kept.removeFirst();
                }
            }
            published++;
        }
        return new RequestResult(System.currentTimeMillis() - start, records.size(), published, bytes.size());
    }

    @Command(type = Command.CommandType.QUERY)
    public String getRecords(String topic) {
        Deque<GenericRecord> kept = topics.get(topic);
        if (kept == null) {
            throw new IllegalArgumentException("No topic " + topic + " (topics: " + listTopics() + ")");
        }
        synchronized (kept) {
            StringBuilder out = new StringBuilder();
            kept.forEach(r -> out.append(r).append('\n'));
            return out.toString();
        }
    }
}
