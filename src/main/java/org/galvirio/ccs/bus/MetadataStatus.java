/*
 * Publishes one piece of metadata about a named data value as a status, keeping the data name, the
 * metadata name and the metadata value.
 */
package org.galvirio.ccs.bus;

/** A piece of metadata (a limit, a unit...) of a value a subsystem publishes. */
public class MetadataStatus extends Status {

    private static final long serialVersionUID = 1L;

    private final String dataName;
    private final String metadataName;
    private final String metadataValue;

    public MetadataStatus(String dataName, String metadataName, String metadataValue) {
        this.dataName = dataName;
        this.metadataName = metadataName;
        this.metadataValue = metadataValue;
        // Builds the inherited summary as data/metadata=value, so data "temp", metadata "units"
        // and value "C" give temp/units=C.
        this.summary = dataName + "/" + metadataName + "=" + metadataValue;
    }

    public String getDataName() {
        return dataName;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public String getMetadataValue() {
        return metadataValue;
    }
}
