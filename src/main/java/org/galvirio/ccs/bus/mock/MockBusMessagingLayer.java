/*
 * Simulates a message bus inside one JVM. Agents register names on buses and attach forwarders to
 * a dispatcher kept per agent and per bus. A message sent on a bus is queued on each destination's
 * dispatcher as a command that calls update on its forwarders. The agent map, bus registry,
 * membership listeners and lock are static, so every instance sees the same agents and listeners;
 * only the closed and single flags belong to one instance. A name must be registered on a bus
 * before listeners can be added there or messages sent from it, and all changes to shared state
 * happen under the one static lock.
 */
package org.galvirio.ccs.bus.mock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.BusMembershipListener;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.BusMessageForwarder;
import org.galvirio.ccs.bus.BusMessagingLayer;
import org.galvirio.ccs.bus.BusPayload;
import org.galvirio.ccs.bus.DestinationsException;
import org.galvirio.ccs.bus.ProvidesDisconnectionInformation;
import org.galvirio.ccs.utilities.dispatch.CommandFor;
import org.galvirio.ccs.utilities.dispatch.ParallelCommandDispatcher;

/**
 * A simple in VM {@link BusMessagingLayer}.
 * <p>
 *
 * Messages are dispatched through one dispatcher per agent name and per bus.
 * For convenience the name "__" corresponds to the null or empty
 * string. This allows messages with null/empty/no destinations names to be sent
 * and receive with no registered names. "__" can also be used as a destination,
 * which can be used to test for attempts to send to unregistered destinations.
 *
 *
 */
public class MockBusMessagingLayer implements BusMessagingLayer, ProvidesDisconnectionInformation {

    // Maps the name to a dispatcher / bus
    static class AgentBehaviour {

        /**
         * There is one slot per Bus constant, indexed by ordinal, and all slots start null; a null
         * slot means the agent is not registered on that bus.
         */
        AgentBehaviour() {
            Bus[] buses = Bus.values();
            dispatchers = new ParallelCommandDispatcher[buses.length];
        }

        ParallelCommandDispatcher[] dispatchers;
    }

    // Maps agentname to a set of dispatchers
    private static final HashMap<String, AgentBehaviour> agentMap = new HashMap<>();

    // Maps bus to a list of registered agent names
    private static final BusRegistry busRegistry = new BusRegistry();

    /**
     * Set only by close and cleared by register. While set, closeFor and the listener methods
     * return without effect, but sendMessage does not check it.
     */
    private volatile boolean isClosed = false;

    /**
     * Holds one listener per bus ordinal, or null when there is none. It is shared by every
     * instance, and setMembershipListener replaces the entry rather than adding to it.
     */
    private static final BusMembershipListener[] membershipListeners = new BusMembershipListener[Bus.values().length];

    /**
     * Static, so all instances serialize their updates to the shared maps against each other.
     */
    private static final Object lock = new Object();

    /**
     * Passed unchanged to each ParallelCommandDispatcher this instance creates; it is false after
     * the no-argument constructor.
     */
    private boolean single;

    static class BusRegistry {

        /**
         * Every bus starts with an empty list. Each register call appends the name once, so
         * registering twice on a bus lists the name twice, and two closeFor calls are needed to
         * remove it.
         */
        BusRegistry() {
            Bus[] buses = Bus.values();
            registry = new ArrayList[buses.length];
            for (int ix = 0; ix < registry.length; ix++) {
                registry[ix] = new ArrayList<>();
            }
        }
        ArrayList<String>[] registry;
    }

    public MockBusMessagingLayer() {

    }

    public MockBusMessagingLayer(boolean single) {
        this.single = single;
    }

    /**
     * Reopens a closed instance. An existing dispatcher is kept, so forwarders added before a
     * repeated registration stay attached. The membership listener is told of the connection on
     * every call, with an empty second argument.
     */
    @Override
    public void register(String agentName, Bus... buses) {
        if (this.isClosed) {
            isClosed = false;
        }
        if (agentName == null || "".equals(agentName)) {
            agentName = "__";
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            AgentBehaviour behaviour = agentMap.get(agentName);
            if (behaviour == null) {
                behaviour = new AgentBehaviour();
                agentMap.put(agentName, behaviour);
            }

            for (Bus bus : buses) {
                int index = bus.ordinal();
                busRegistry.registry[index].add(agentName);
                BusMembershipListener listener = membershipListeners[index];
                if (listener != null) {
                    listener.connecting(agentName, "");
                }
                if (behaviour.dispatchers[index] == null) {
                    behaviour.dispatchers[index] = new ParallelCommandDispatcher(single);
                }
            }
        }
    }

    /**
     * The AgentBehaviour stays in the map after its slots are cleared. Later,
     * removeMessageListener finds it and returns at the null slot, while addMessageListener throws
     * naming the bus. ArrayList.remove drops only the first occurrence of the name.
     */
    @Override
    public void closeFor(String agentName, Bus... buses) {
        if (isClosed) {
            return;
        }
        if (agentName == null || "".equals(agentName)) {
            agentName = "__";
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            AgentBehaviour behaviour = agentMap.get(agentName);
            for (Bus bus : buses) {
                int index = bus.ordinal();
                busRegistry.registry[index].remove(agentName);
                BusMembershipListener listener = membershipListeners[index];
                if (listener != null) {
                    listener.disconnecting(agentName, "");
                }
                if (behaviour != null) {
                    behaviour.dispatchers[index] = null;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Only sets this instance's flag; shared registrations and dispatchers are kept.
        this.isClosed = true;
    }

    /**
     * Locks this instance and then the static lock, so sends through one instance are serialized
     * with each other and with all registry changes.
     */
    @Override
    public synchronized <T extends BusPayload> void sendMessage(String senderAgent, Bus bus, final T message, String... destinations) throws IOException {
        if (bus == null) {
            throw new IllegalArgumentException("null bus");
        }
        if (message == null) {
            throw new IllegalArgumentException("null message");
        }
        synchronized (lock) {
            ArrayList<String> busAgents = busRegistry.registry[bus.ordinal()];
            // The sender is looked up as given and not mapped to "__". Because register stores
            // null or empty names as "__", a null or empty sender fails this check.
            if (!busAgents.contains(senderAgent)) {
                throw new IllegalArgumentException("agent " + senderAgent + "not registered on " + bus);
            }
            // Only the first element is checked. A destination list of {} or {"*"} broadcasts to a
            // snapshot of every name on the bus, duplicates included, while {"a","*"} is a
            // directed send to "a" and "*".
            if (destinations.length == 0 || "".equals(destinations[0]) || "*".equals(destinations[0])) {
                int index = bus.ordinal();
                destinations = busRegistry.registry[index].toArray(new String[0]);
            } else {
                int length = destinations.length;
                // For {"a","b"} this gives {"a","b","__"}. An agent registered as "__" therefore
                // receives every directed message, and its absence is never reported.
                destinations = Arrays.copyOf(destinations, length + 1);
                destinations[length] = "__";
            }
            // A single command object is shared by every destination's dispatcher.
            CommandFor<BusMessageForwarder> cmdMessage = new CommandFor<BusMessageForwarder>() {
                @Override
                public void invokeOn(BusMessageForwarder instance) {
                    // A payload that is not a BusMessage fails only when the command runs.
                    instance.update((BusMessage) message);
                }
            };
            // Delivery continues past unknown or unregistered names. For {"a","x"} with only "a"
            // registered, "a" still gets the message before DestinationsException lists "x".
            List<String> failed = new ArrayList<>();
            for (String destination : destinations) {
                AgentBehaviour behaviour = agentMap.get(destination);
                if (behaviour == null) {
                    if (!destination.equals("__")) {
                        failed.add(destination);
                    }
                    // Failed
                } else {
                    int index = bus.ordinal();
                    ParallelCommandDispatcher dispatcher = behaviour.dispatchers[index];
                    if (dispatcher == null) {
                        // Failed
                        if (!destination.equals("__")) {
                            failed.add(destination);
                        }
                    } else {
                        dispatcher.dispatchCommand(cmdMessage);
                    }
                }
            }
            if (failed.size() != 0) {
                throw new DestinationsException(failed.toArray());
            }
        }
    }

    /**
     * Forwarders are added bus by bus. If a later bus has no dispatcher, the exception leaves the
     * forwarder attached on the earlier buses.
     */
    @Override
    public void addMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses) {
        // This check comes before the closed check, so a null forwarder throws even on a closed
        // instance.
        if (forwarder == null) {
            throw new IllegalArgumentException("null forwarder");
        }
        if (isClosed) {
            return;
        }
        if (agentName == null || "".equals(agentName)) {
            agentName = "__";
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            AgentBehaviour behaviour = agentMap.get(agentName);
            if (behaviour == null) {
                throw new IllegalArgumentException("agent with no registration");
            }
            for (Bus bus : buses) {
                int index = bus.ordinal();
                ParallelCommandDispatcher dispatcher = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    throw new IllegalArgumentException(agentName + " not registered with " + bus);
                }
                dispatcher.addExecutant(forwarder);
            }
        }
    }

    /**
     * Unlike addMessageListener, a missing registration is not an error here. The loop stops at
     * the first bus with no dispatcher, leaving the forwarder on any later buses in the list.
     */
    @Override
    public void removeMessageListener(String agentName, BusMessageForwarder forwarder, Bus... buses) {
        if (forwarder == null) {
            throw new IllegalArgumentException("null forwarder");
        }
        if (isClosed) {
            return;
        }
        if (agentName == null || "".equals(agentName)) {
            agentName = "__";
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            AgentBehaviour behaviour = agentMap.get(agentName);
            if (behaviour == null) {
                return;
            }
            for (Bus bus : buses) {
                int index = bus.ordinal();
                ParallelCommandDispatcher dispatcher = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    return;
                }
                dispatcher.removeExecutant(forwarder);
            }
        }
    }

    @Override
    public void setMembershipListener(BusMembershipListener listener, Bus... buses) {
        // A null listener clears the chosen slots, after which register and closeFor skip
        // notification for those buses.
        if (buses == null || buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            for (Bus bus : buses) {
                membershipListeners[bus.ordinal()] = listener;
            }
        }
    }

    @Override
    public BusMembershipListener getBusMembershipListener(Bus bus) {
        // Read without the lock.
        return membershipListeners[bus.ordinal()];
    }

    @Override
    public List<String> getConnectedNames(Bus bus) {
        int index = bus.ordinal();
        // Returns the live registry list, not a copy. Later register and closeFor calls show
        // through it, and changes made by the caller alter the registry.
        return busRegistry.registry[index];
    }

}
