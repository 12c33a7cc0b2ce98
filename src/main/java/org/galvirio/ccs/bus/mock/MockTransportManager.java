package org.galvirio.ccs.bus.mock;

import org.galvirio.ccs.bus.BusMessagingLayer;
import org.galvirio.ccs.bus.TransportManager;

/**
 * Provides the shared in VM mock messaging layers for "mock" protocol strings.
 *
 */
public class MockTransportManager extends TransportManager {

    /**
     * Both layers share the static agent state and differ only in the dispatcher mode.
     */
    static BusMessagingLayer mock = new MockBusMessagingLayer();
    static BusMessagingLayer mockSingle = new MockBusMessagingLayer(true);

    /**
     * Returns the mock messaging layer matching the protocol.
     *
     * @param protocolString identifies the protocol variant to use.
     * @param propertiesString not used by the mock layers.
     * @return the shared mock layer for the protocol, or null if the protocol
     * is not a mock one.
     */
    @Override
    public BusMessagingLayer getInstance(String protocolString, String propertiesString) {
        // Checked first because "mock:single" also starts with "mock".
        if (protocolString.startsWith("mock:single")) {
            return mockSingle;
        } else if (protocolString.startsWith("mock")) {
            return mock;
        }
        return null;
    }
}
