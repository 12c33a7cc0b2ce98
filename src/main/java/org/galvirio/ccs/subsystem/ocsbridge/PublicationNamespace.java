/*
 * Holds a namespace's topic schemas, keyed by short name, with the Kafka bridge they go out on and
 * a callback that fills private fields. A full topic name joins the namespace and the short name
 * with a dot, so namespace cam and topic focus give cam.focus. newRecord builds a record from a
 * field-value map, turns each value into its field's schema type with convert, and then runs the
 * private-field callback on the record.
 */
package org.galvirio.ccs.subsystem.ocsbridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.galvirio.ccs.camera.kafka.avro.KafkaBridge;

/**
 * The topics of one namespace ({@code <namespace>.<topic>}), their schemas, the bridge they are
 * published on, and how their records get their private fields.
 */
class PublicationNamespace {

    private final String namespace;
    private final Map<String, Schema> schemas;
    private final BiConsumer<GenericRecord, String> privateFields;
    private final KafkaBridge bridge;

    PublicationNamespace(String namespace, Map<String, Schema> schemas, BiConsumer<GenericRecord, String> privateFields,
            KafkaBridge bridge) {
        this.namespace = namespace;
        this.schemas = schemas;
        this.privateFields = privateFields;
        this.bridge = bridge;
    }

    /**
     * The names follow the iteration order of the schema map's keys, and an empty map gives an
     * empty list.
     */
    List<String> allFullTopicNames() {
        List<String> names = new ArrayList<>();
        schemas.keySet().forEach(s -> names.add(fullTopicName(s)));
        return names;
    }

    KafkaBridge getBridge() {
        return bridge;
    }

    String getNamespace() {
        return namespace;
    }

    Schema schemaForShortName(String shortName) {
        return schemas.get(shortName);
    }

    String fullTopicName(String shortName) {
        return namespace + "." + shortName;
    }

    /**
     * A record of the topic holding the given values, converted to their fields' types; the other
     * fields take their defaults, and the private fields are filled last.
     */
    GenericRecord newRecord(String shortName, Map<String, Object> values) {
        Schema schema = schemas.get(shortName);
        GenericRecord record = new GenericData.Record(schema);
        // A value that is absent or null in the map falls back to the field's schema default, and
        // a field with neither is left unset in the record.
        for (Schema.Field f : schema.getFields()) {
            Object v = values.get(f.name());
            if (v != null) {
                record.put(f.pos(), convert(v, f.schema()));
            } else if (f.hasDefaultValue()) {
                record.put(f.pos(), GenericData.get().getDefaultValue(f));
            }
        }
        // This runs after the loop, so whatever the callback puts replaces a routed value or a
        // default of the same field.
        privateFields.accept(record, shortName);
        return record;
    }

    private static Object convert(Object v, Schema s) {
        // A union is converted as its first non-null branch, so for a union of null and double an
        // Integer 3 becomes the Double 3.0.
        if (s.getType() == Schema.Type.UNION) {
            for (Schema branch : s.getTypes()) {
                if (branch.getType() != Schema.Type.NULL) {
                    return convert(v, branch);
                }
            }
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            switch (s.getType()) {
                case DOUBLE: return n.doubleValue();
                case FLOAT: return n.floatValue();
                case LONG: return n.longValue();
                case INT: return n.intValue();
                default: break;
            }
        }
        // A string field takes the text of any value, so 42 becomes "42"; values for other types
        // pass through as they are.
        return s.getType() == Schema.Type.STRING ? String.valueOf(v) : v;
    }
}
