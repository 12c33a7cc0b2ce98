/*
 * Exercises the agent presence tracker by feeding it membership changes and status heartbeats
 * directly, with no live messaging connection. It then checks two things: the set of agents the
 * tracker reports as connected, and the notifications it sends. Each test builds a tracker for a
 * local agent and registers a recording listener. It then drives membersJoined, membersLeft and
 * onStatusMessage calls, separated by sleeps, before asserting. The listener keeps its own set of
 * agents it was told are connected, so a connect for an agent already in the set, or a disconnect
 * for one not in it, is logged as an error and fails the final check.
 */
package org.galvirio.ccs.messaging;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.bus.states.StateBundle;

public class AgentPresenceManagerTest {
    
    public AgentPresenceManagerTest() {
    }
    
    @BeforeAll
    public static void setUpClass() {
    }
    
    @AfterAll
    public static void tearDownClass() {
    }
    
    @BeforeEach
    public void setUp() {
    }
    
    @AfterEach
    public void tearDown() {
    }

    @Test
    public void testListConnectedAgents() {
        AgentInfo a0 = new AgentInfo("0", AgentInfo.AgentType.MMM);
        // Built around a messaging layer whose connection wait returns at once, so the tracker is
        // driven only by the direct calls below.
        AgentPresenceManager apm = new AgentPresenceManager(a0, new TestMessagingLayer(a0));
        Listener listener = new Listener();
        // Registered before any input so every notification the tracker sends reaches the
        // listener's bookkeeping.
        apm.addAgentPresenceListener(listener);
        
        AgentInfo a1 = new AgentInfo("1", AgentInfo.AgentType.WORKER);
        AgentInfo a2 = new AgentInfo("2", AgentInfo.AgentType.WORKER);
        AgentInfo a3 = new AgentInfo("3", AgentInfo.AgentType.WORKER);

        StateBundle stateOff = new StateBundle(PhaseState.OFF_LINE);
        StateBundle stateInit = new StateBundle(PhaseState.INITIALIZING);
        StateBundle stateOp = new StateBundle(PhaseState.OPERATIONAL);
        StateBundle stateClosing = new StateBundle(PhaseState.CLOSING);

        // Each heartbeat carries the operational state and names its sending agent; the same
        // message objects are reused for every delivery below.
        StatusMessage m1op = new StatusHeartBeat(0);
        m1op.setState(stateOp);
        m1op.setOriginAgentInfo(a1);

        StatusMessage m2op = new StatusHeartBeat(0);
        m2op.setState(stateOp);
        m2op.setOriginAgentInfo(a2);
        
        StatusMessage m3op = new StatusHeartBeat(0);
        m3op.setState(stateOp);
        m3op.setOriginAgentInfo(a3);

        // A fresh tracker must report nobody connected before it receives any membership or status
        // input.
        Assert.assertEquals(new HashSet<>(), new HashSet<>(apm.listConnectedAgents()));
        
        // Joins are given by name; "2" is the literal name of a2, so agents 1 and 2 both join
        // before their heartbeats arrive.
        apm.membersJoined(List.of(a1.getName(), "2"), false);
        apm.onStatusMessage(m1op);
        apm.onStatusMessage(m2op);

        // Both agents leave and then send heartbeats again; the assertion below requires both to
        // be listed as connected after this sequence.
        apm.membersLeft(List.of(a1.getName(), a2.getName()));
        apm.onStatusMessage(m1op);
        apm.onStatusMessage(m2op);
        
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
        // Compared as sets so the order returned by listConnectedAgents does not matter.
        Assert.assertEquals(Set.of(a1, a2), new HashSet<>(apm.listConnectedAgents()));
        
        // A further pause before the listener is inspected, so notifications issued after the
        // previous check are also counted.
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
        System.out.println("Connections" + listener);
        // An empty error string means no agent was reported connected twice in a row or
        // disconnected without a prior connection.
        Assert.assertEquals("", listener.getError());
        

    }

    @Test
    public void testDiscardedMessages() {
        AgentInfo a0 = new AgentInfo("0", AgentInfo.AgentType.MMM);
        AgentPresenceManager apm = new AgentPresenceManager(a0, new TestMessagingLayer(a0));
        Listener listener = new Listener();
        apm.addAgentPresenceListener(listener);

        AgentInfo a1 = new AgentInfo("1", AgentInfo.AgentType.WORKER);
        AgentInfo a2 = new AgentInfo("2", AgentInfo.AgentType.WORKER);
        AgentInfo a3 = new AgentInfo("3", AgentInfo.AgentType.WORKER);

        StateBundle stateOff = new StateBundle(PhaseState.OFF_LINE);
        StateBundle stateInit = new StateBundle(PhaseState.INITIALIZING);
        StateBundle stateOp = new StateBundle(PhaseState.OPERATIONAL);
        StateBundle stateClosing = new StateBundle(PhaseState.CLOSING);

        StatusMessage m1op = new StatusHeartBeat(0);
        m1op.setState(stateOp);
        m1op.setOriginAgentInfo(a1);

        StatusMessage m2op = new StatusHeartBeat(0);
        m2op.setState(stateOp);
        m2op.setOriginAgentInfo(a2);

        StatusMessage m3op = new StatusHeartBeat(0);
        m3op.setState(stateOp);
        m3op.setOriginAgentInfo(a3);

        Assert.assertEquals(new HashSet<>(), new HashSet<>(apm.listConnectedAgents()));

        // The only join names an agent that never sends a status message, so agents 1 and 2
        // heartbeat without ever appearing in a join.
        apm.membersJoined(List.of("ABCDEF"), false);
        // Ten rounds of heartbeats from agents 1 and 2, one second apart, about ten seconds in
        // all.
        for (int i = 0; i < 10; ++i) {
            apm.onStatusMessage(m1op);
            apm.onStatusMessage(m2op);
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }

        }

        // Five seconds of silence from both agents before one more heartbeat each.
        try {
            Thread.sleep(5000);
        }
        catch (InterruptedException ex) {
        }
        apm.onStatusMessage(m1op);
        apm.onStatusMessage(m2op);
        try {
            Thread.sleep(2000);
        }
        catch (InterruptedException ex) {
        }
        // Although they never joined by name, both heartbeating agents are expected in the
        // connected set two seconds after their last heartbeat.
        Assert.assertEquals(Set.of(a1, a2), new HashSet<>(apm.listConnectedAgents()));

        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
        System.out.println("Connections" + listener);
        Assert.assertEquals("", listener.getError());

    }

    
    /**
     * Logs each notification as ":" followed by "+name" or "-name" entries and tracks the current
     * connected set to catch inconsistent sequences; every method is synchronized so the log, set
     * and error text share one lock.
     */
    private static class Listener implements AgentPresenceListener {

        final StringBuilder sb = new StringBuilder();
        final Set<AgentInfo> stat = new HashSet<>();
        final StringBuilder error = new StringBuilder();

        /**
         * Connecting notifications are ignored; only connected and disconnected change the tracked
         * set.
         */
        @Override
        public synchronized void connecting(AgentInfo... agents) {
        }

        @Override
        public synchronized void disconnected(AgentInfo... agents) {
            // An empty call appends nothing, not even the separator.
            if (agents.length > 0) {
                sb.append(":");
                for (AgentInfo a : agents) {
                    sb.append("-").append(a.getName());
                    // Set.remove returns false when the agent was not marked connected, which is
                    // recorded as an orphaned disconnection.
                    if (!stat.remove(a)) {
                        error.append("Orphaned disconnection notification for ").append(a.getName()).append(". ");
                    }
                }
            }
        }

        @Override
        public synchronized void connected(AgentInfo... agents) {
            if (agents.length > 0) {
                sb.append(":");
                for (AgentInfo a : agents) {
                    sb.append("+").append(a.getName());
                    // Set.add returns false when the agent is already marked connected; for
                    // example connected(a1) twice with no disconnected(a1) between logs one double
                    // connection error.
                    if (!stat.add(a)) {
                        error.append("Double connection notification for ").append(a.getName()).append(".");
                    }
                }
            }
        }

        @Override
        public synchronized String toString() {
            return sb.toString();
        }
        
        public synchronized String getError() {
            return error.toString();
        }

    }

    /**
     * Extends the real messaging layer only to make waitForMessageLayerConnection return
     * immediately, so the tests need no live connection.
     */
    private class TestMessagingLayer extends org.galvirio.ccs.messaging.AgentMessagingLayer {

        TestMessagingLayer(AgentInfo agentInfo) {
            super(agentInfo);
        }

        @Override
        public void waitForMessageLayerConnection() {
        }

    }
}
