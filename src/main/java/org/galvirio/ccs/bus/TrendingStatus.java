package org.galvirio.ccs.bus;

/** Values a subsystem publishes for trending, on the old bus: a list of value notifications. */
public class TrendingStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public TrendingStatus(Object value) {
        this.value = value;
        this.summary = "trending";
    }

    /** The values, usually a {@code List<ValueNotification>}. */
    public Object getValue() {
        return value;
    }
}
