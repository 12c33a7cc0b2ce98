package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Listens for serialized data from the DataMessage service that has been
 * converted to key, value pairs.
 */
@Deprecated
public interface KeyValueStatusListener extends EncodedStatusListens {

    /**
     * Used to provide the sub-values from the data structure.
     * <p>
     * onKeyValueStatusDecomposition calls will come in tuplets with the same
     * Id and sourceTime. Each call will have a unique order and though the
     * count of events for a given key, value pair will vary the order should
     * grow starting at 0 to one less than the count of key value pair entries.
     *
     * @param Id identifier for the stream
     * @param sourceTime the time the values are from
     * @param key id within the data and mtype fields
     * @param value for the corrisponding key the data
     * @param order for the current key, value pair, starting at 0 and
     * incrementing by one for each event
     *
     */
    void onKeyValueStatusDecomposition(String Id, long sourceTime, String key, Object value, int order);

    /**
     * Does nothing by default, so an implementation only needs onKeyValueStatusDecomposition and
     * the whole StatusMessage is dropped. Override this method as well when the undivided message
     * is also needed alongside its key, value pairs.
     */
    @Override
    default void onStatusMessage(StatusMessage msg) {
    }

}
