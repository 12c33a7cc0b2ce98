package org.galvirio.ccs.drivers.lighthouse;

/**
 * The kind of data a channel holds, with the label (up to four characters) the device gives it.
 */
public enum ChannelType {

    COUNTER("CNT"), TEMPERATURE("TEMP"), RELATIVE_HUMIDITY("RH");

    private final String label;

    ChannelType(String label) {
        this.label = label;
    }

    /** Exact match; null for an unknown label. */
    public static ChannelType fromTypeLabel(String label) {
        for (ChannelType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }
}
