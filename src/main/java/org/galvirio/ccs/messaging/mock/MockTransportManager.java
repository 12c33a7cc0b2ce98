/*
 * Maps a colon-separated protocol string to a cached MockBusMessagingLayer, one per mode and name,
 * held in a static map shared by every manager. A first token other than "mock" yields null.
 */
package org.galvirio.ccs.messaging.mock;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.galvirio.ccs.messaging.BusMessagingLayer;
import org.galvirio.ccs.messaging.TransportManager;

/**
 * For unit testing - creates single or multi threaded instances of
 * BusMessagingLayer.
 */
public class MockTransportManager extends TransportManager {

    private static final HashMap<String, BusMessagingLayer> cachedBusMessagingLayers = new HashMap<>();

    @Override
    public BusMessagingLayer getInstance(String protocolString, String propertiesString) {
        StringTokenizer st = new StringTokenizer(protocolString, ":");
        String transportProtocol = st.nextToken();

        if (!transportProtocol.equals("mock")) {
            return null;
        }

        // The mode token is trimmed and lower-cased, so "mock:Single:a" gives key "single-a" and a
        // single-mode layer, while plain "mock" gives key "-" and a non-single layer.
        final String singleOrMulti = st.hasMoreTokens() ? st.nextToken().trim().toLowerCase() : "";

        final String name = st.hasMoreElements() ? st.nextToken().trim() : "";
        final String mapKey = singleOrMulti + "-" + name;

        // Later requests with the same key get the same layer, so its registrations are shared.
        if (!cachedBusMessagingLayers.containsKey(mapKey)) {
            cachedBusMessagingLayers.put(mapKey, new MockBusMessagingLayer(singleOrMulti.equals("single")));
        }
        return cachedBusMessagingLayers.get(mapKey);
    }

}
