package org.galvirio.ccs.camera.kafka.avro;

/** Stand-in for the Kafka bridge: a topic, by its short name and namespace. */
public class Topic {

    private final String shortName;
    private final String namespace;

    public Topic(String shortName, String namespace) {
        this.shortName = shortName;
        this.namespace = namespace;
    }

    public String getFullName() {
        return namespace + "." + shortName;
    }
}
