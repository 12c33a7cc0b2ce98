package org.galvirio.gruth.jutils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments of a call written in a description: the named ones ({@code name: value}) and the
 * positional ones, in the order written.
 */
public class MapArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> named;
    private final List<Object> positional;

    public MapArgs(Map<String, ?> named, List<?> positional) {
        this.named = Collections.unmodifiableMap(new LinkedHashMap<>(named));
        this.positional = Collections.unmodifiableList(new ArrayList<>(positional));
    }

    /** Positional arguments only. */
    public static MapArgs rawList(Object[] args) {
        return new MapArgs(Collections.emptyMap(), Arrays.asList(args));
    }

    public Map<String, Object> getNamed() {
        return named;
    }

    public List<Object> getPositional() {
        return positional;
    }
}
