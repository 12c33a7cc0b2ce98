/*
 * Callback for an address reported as a cluster deserialization error; DEFAULT does nothing.
 */
package org.galvirio.ccs.messaging;

public interface ClusterDeserializationErrorHandler {

    void process(String address);
    static public final ClusterDeserializationErrorHandler DEFAULT = s -> {
    };
}
