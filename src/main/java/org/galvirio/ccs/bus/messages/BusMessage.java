package org.galvirio.ccs.bus.messages;

import java.io.Serializable;
import java.time.Duration;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A message carried by a bus: an embedded object, the agent it comes from, and when it was
 * made. Each kind of message also gives an encoded form of its object ({@link #encodeObject}),
 * which listeners read without knowing the object's class.
 *
 * @param <T> the embedded object's type
 * @param <E> the encoded form's type
 */
public abstract class BusMessage<T extends Serializable, E> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String className;
    private final T object;
    private final String summary;
    private AgentInfo originAgentInfo;
    private CCSTimeStamp ccsTimeStamp = CCSTimeStamp.currentTime();
    private transient E encoded;
    private transient boolean encodedDone;
    private CCSTimeStamp outgoingQueueInTimeStamp, outgoingQueueOutTimeStamp, serializationTime;
    private CCSTimeStamp doneDeSerializationTime, incomingQueueInTimeStamp, incomingQueueOutTimeStamp;

    protected BusMessage(Class<T> cls, T object, String summary) {
        this.className = object == null ? cls.getName() : object.getClass().getName();
        this.object = object;
        this.summary = summary;
    }

    /** The encoded form of an embedded object. */
    protected abstract E encodeObject(T obj);

    public T getObject() {
        return object;
    }

    /** The class name of the embedded object. */
    public String getClassName() {
        return className;
    }

    public synchronized E getEncodedData() {
        if (!encodedDone) {
            encoded = encodeObject(object);
            encodedDone = true;
        }
        return encoded;
    }

    public String getSummary() {
        return summary;
    }

    public AgentInfo getOriginAgentInfo() {
        return originAgentInfo;
    }

    public void setOriginAgentInfo(AgentInfo originAgentInfo) {
        this.originAgentInfo = originAgentInfo;
    }

    /** When the message was made. */
    public CCSTimeStamp getCCSTimeStamp() {
        return ccsTimeStamp;
    }

    /** Takes the other message's time stamps, for a message that replaces it. */
    public void updateTimingInformation(BusMessage<?, ?> other) {
        ccsTimeStamp = other.ccsTimeStamp;
        outgoingQueueInTimeStamp = other.outgoingQueueInTimeStamp;
        outgoingQueueOutTimeStamp = other.outgoingQueueOutTimeStamp;
        serializationTime = other.serializationTime;
        doneDeSerializationTime = other.doneDeSerializationTime;
        incomingQueueInTimeStamp = other.incomingQueueInTimeStamp;
        incomingQueueOutTimeStamp = other.incomingQueueOutTimeStamp;
    }

    /** Marks, on the in-process transport, when the message entered and left the send queue. */
    public void markSent() {
        outgoingQueueInTimeStamp = CCSTimeStamp.currentTime();
        outgoingQueueOutTimeStamp = outgoingQueueInTimeStamp;
        serializationTime = outgoingQueueInTimeStamp;
    }

    /** Marks, on the in-process transport, when the message was taken from a receiver's queue. */
    public void markReceived() {
        incomingQueueInTimeStamp = CCSTimeStamp.currentTime();
        incomingQueueOutTimeStamp = incomingQueueInTimeStamp;
    }

    /** From leaving the send queue to the end of serialization; null when not known. */
    public Duration getSerializationDuration() {
        return between(outgoingQueueOutTimeStamp, serializationTime);
    }

    /** From the end of serialization to the end of deserialization; null when not known. */
    public Duration getTransferDuration() {
        return between(serializationTime, doneDeSerializationTime);
    }

    /** From the end of deserialization to entering the receiver's queue; null when not known. */
    public Duration getDeserializationDuration() {
        return between(doneDeSerializationTime, incomingQueueInTimeStamp);
    }

    private static Duration between(CCSTimeStamp from, CCSTimeStamp to) {
        return from == null || to == null ? null : Duration.between(from.getUTCInstant(), to.getUTCInstant());
    }

    public CCSTimeStamp getOutgoingQueueInTimeStamp() {
        return outgoingQueueInTimeStamp;
    }

    public CCSTimeStamp getOutgoingQueueOutTimeStamp() {
        return outgoingQueueOutTimeStamp;
    }

    public CCSTimeStamp getSerializationTime() {
        return serializationTime;
    }

    public CCSTimeStamp getDoneDeSerializationTime() {
        return doneDeSerializationTime;
    }

    public CCSTimeStamp getIncomingQueueInTimeStamp() {
        return incomingQueueInTimeStamp;
    }

    public CCSTimeStamp getIncomingQueueOutTimeStamp() {
        return incomingQueueOutTimeStamp;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " from " + (originAgentInfo == null ? "?" : originAgentInfo.getName())
                + (summary == null ? "" : ": " + summary);
    }
}
