package org.galvirio.ccs.utilities.image;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Metadata grouped in named sets, each mapping names to values; a name is looked for in the sets in the order they were added. */
public class MetaDataSet {

    private final Map<String, Map<String, Object>> sets = new LinkedHashMap<>();

    public void addMetaDataMap(String set, Map<String, Object> values) {
        sets.put(set, values);
    }

    /** The values of the named set; empty when there is no such set. */
    public Map<String, Object> getMetaDataMap(String set) {
        return sets.getOrDefault(set, Collections.emptyMap());
    }

    /** The value of the name in the first set that holds it, or null. */
    public Object getValue(String name) {
        for (Map<String, Object> values : sets.values()) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        return null;
    }

    /** The value of the name in the named set, or null. */
    public Object getValue(String set, String name) {
        return getMetaDataMap(set).get(name);
    }
}
