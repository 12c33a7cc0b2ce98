/*
 * An immutable result of one publication request, read through its getters.
 */
package org.galvirio.ccs.camera.kafka.avro;

/** Stand-in for the Kafka bridge: what one publication request did. */
public class RequestResult {

    private final long timeInMillis;
    private final int numberOfRecords;
    private final int numberOfRecordsPublished;
    private final long requestSize;

    public RequestResult(long timeInMillis, int numberOfRecords, int numberOfRecordsPublished, long requestSize) {
        this.timeInMillis = timeInMillis;
        this.numberOfRecords = numberOfRecords;
        this.numberOfRecordsPublished = numberOfRecordsPublished;
        this.requestSize = requestSize;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getNumberOfRecords() {
        return numberOfRecords;
    }

    public int getNumberOfRecordsPublished() {
        return numberOfRecordsPublished;
    }

    /** Bytes of the records as Avro binary. */
    public long getRequestSize() {
        return requestSize;
    }
}
