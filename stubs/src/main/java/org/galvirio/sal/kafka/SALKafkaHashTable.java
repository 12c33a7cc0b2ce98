package org.galvirio.sal.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SAL's table of topic revision codes: the code of {@code <csc>.<topic>} is the
 * first 8 hex digits of the MD5 digest of the topic's schema {@code /avro/<csc>_<topic>.avsc}
 * (of its name when it has none), so it changes when the topic's definition changes.
 */
public class SALKafkaHashTable {

    private final String cscName;
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    private SALKafkaHashTable(String cscName) {
        this.cscName = cscName;
    }

    public static SALKafkaHashTable read(String cscName) {
        return new SALKafkaHashTable(cscName);
    }

    public String getRevCode(String topic) {
        return codes.computeIfAbsent(topic, this::compute);
    }

    private String compute(String topic) {
        String resource = "/avro/" + cscName + "_" + topic.substring(topic.indexOf('.') + 1) + ".avsc";
        try (InputStream in = SALKafkaHashTable.class.getResourceAsStream(resource)) {
            byte[] definition = in != null ? in.readAllBytes() : topic.getBytes();
            byte[] md5 = MessageDigest.getInstance("MD5").digest(definition);
            return String.format("%02x%02x%02x%02x", md5[0], md5[1], md5[2], md5[3]);
        } catch (IOException | NoSuchAlgorithmException x) {
            throw new IllegalStateException("Cannot read the definition of " + topic, x);
        }
    }
}
