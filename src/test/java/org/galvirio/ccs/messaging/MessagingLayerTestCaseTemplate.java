/*
 * Sets up and reports on the test environment for messaging tests: before a test class runs it
 * asks the JVM to prefer IPv4, and afterwards it prints every AgentMessagingLayer still
 * registered.
 */
package org.galvirio.ccs.messaging;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class MessagingLayerTestCaseTemplate {

    @BeforeClass
    public static void setupEnvironment() {
        // This property is read when Java networking first initializes, so it only takes effect if
        // set before any socket is used.
        System.setProperty("java.net.preferIPv4Stack", "true");
    }


    @AfterClass
    public static void printMessagingLayerInformation() throws Exception {
        List<AgentMessagingLayer> messagingAccesses = AgentMessagingLayer.getMessagingAccesses();
        // Nothing is printed when no layer is left open.
        if (messagingAccesses.size() > 0) {
            System.out.println("*********************************");
            System.out.println("***** MessagingAccess left open: " + messagingAccesses.size());
            System.out.println();
            int count = 0;
            for (AgentMessagingLayer msgAcc : messagingAccesses) {
                // Incremented before printing, so entries are numbered from 1.
                count++;
                System.out.println(" -" + count + "-");
                AgentMessagingLayer.printMessagingAccessInfo(msgAcc);
                System.out.println();
            }
            System.out.println("*********************************");
        }
    }
}
