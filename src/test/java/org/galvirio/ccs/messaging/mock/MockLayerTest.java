/*
 * Requests the same mock connection string twice from TransportManager and checks that the two
 * layers it returns are equal.
 */
package org.galvirio.ccs.messaging.mock;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.galvirio.ccs.messaging.BusMessagingLayer;
import org.galvirio.ccs.messaging.TransportManager;

public class MockLayerTest {

    @BeforeClass
    public static void before() {
    }

    /**
     * Test the number of actual bus messaging layers/connections.
     *
     */
    @Test
    public void testNumbersOfBusMessagingLayers() throws Exception {
        
        BusMessagingLayer mock1 = TransportManager.getConnection("mock:single:");
        // Uses the identical string as the first request, so any difference between the layers
        // comes from the second call alone.
        BusMessagingLayer mock2 = TransportManager.getConnection("mock:single:");
        
        System.out.println(mock1);
        
        // assertEquals compares with equals, so it passes for the same instance or for distinct
        // layers whose equals treats them as equal.
        Assert.assertEquals(mock1, mock2);
    }
    
}
