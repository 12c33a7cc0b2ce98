package org.galvirio.ccs.messaging.layer;

import java.util.List;

/** The transports the messaging tests run on: the in-process bus, dispatching on one thread and on several. */
public abstract class MessagingLayerTest {

    public static List<String> getTransportProtocols() {
        return List.of("mock:single", "mock:multi");
    }
}
