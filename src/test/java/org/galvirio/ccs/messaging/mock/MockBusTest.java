/*
 * Supports mock bus tests with a forwarder that prints each bus message it receives to standard
 * output, prefixed with its own name.
 */
package org.galvirio.ccs.messaging.mock;

import org.junit.Test;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.messaging.BusMessageForwarder;

public class MockBusTest {
    
    private static class Forwarder implements BusMessageForwarder {
        
        String name;
        
        Forwarder (String name) {
            this.name = name;
        }

        @Override
        public void update(BusMessage message) {
            // The name prefix shows which forwarder got the message when several share one output
            // stream.
            System.out.println(name + " <<< received : " + message);
        }
    }
    
    @Test
    public void testMockCommunication() throws Exception {
    }

}
