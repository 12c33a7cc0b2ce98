package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Listens for serialized data from the DataMessage service
 */
@Deprecated
public interface DataStatusListener extends EncodedStatusListens {

    void onDataArrival(String idStr, long sourceTimestamp, String datatype, Object data);

    /**
     * Does nothing by default, so implementers only need to handle onDataArrival.
     */
    @Override
    default void onStatusMessage(StatusMessage msg) {
    }
}
