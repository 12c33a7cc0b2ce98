package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Listens for serialized data from the DataMessage service when the data has
 * not been decomposed into independent key, value pairs.
 */
@Deprecated
public interface SerializedDataStatusListener extends EncodedStatusListens {

    void onSerializedDataArrival(String idStr, long sourceTime, String datatype, byte[] bytes);

    /**
     * Does nothing by default, so implementers only handle the raw bytes given to
     * onSerializedDataArrival.
     */
    @Override
    default void onStatusMessage(StatusMessage msg) {
    }

}
