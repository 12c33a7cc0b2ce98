/*
 * Keeps an in-memory bus that delivers messages through per-agent dispatchers. Registry lists hold
 * agent names for each bus, and an agent map holds each agent's dispatcher slots; both are indexed
 * by the bus ordinal and are guarded by one lock. Agents join through register or connect and
 * leave through closeFor or disconnect. sendMessage wraps a message in a command and hands it to
 * the dispatcher of every agent currently on the bus, the sender included. The closed flag set by
 * close is cleared by register and connect, and while it is set, closeFor and the listener calls
 * return without doing anything.
 */
package org.galvirio.ccs.messaging.mock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandMessage;
import org.galvirio.ccs.messaging.BusMessageForwarder;
import org.galvirio.ccs.messaging.BusMessagingLayer;
import org.galvirio.ccs.messaging.DestinationsException;
import org.galvirio.ccs.messaging.DuplicateAgentNameException;
import org.galvirio.ccs.messaging.MessagingAccessLayer;
import org.galvirio.ccs.utilities.dispatch.CommandFor;
import org.galvirio.ccs.utilities.dispatch.ParallelCommandDispatcher;

/**
 * A BusMessagingLayer implementation used for testing.
 *
 */
class MockBusMessagingLayer implements BusMessagingLayer {

    /**
     * One list of agent names per Bus constant, at the constant's ordinal; register and connect
     * reject a name already in a bus's list, so each name appears at most once per list.
     */
    private static class BusRegistry {

        ArrayList<String>[] registry;

        BusRegistry() {
            final Bus[] buses = Bus.values();
            // Generic arrays cannot be created directly, so a raw ArrayList array is allocated and
            // each slot is filled below.
            registry = new ArrayList[buses.length];
            for (int ix = 0; ix < registry.length; ix++) {
                registry[ix] = new ArrayList<>();
            }
        }
    }

    /**
     * One dispatcher slot per bus ordinal; a null slot means the agent has no delivery on that
     * bus.
     */
    private static class AgentBehaviour {

        ParallelCommandDispatcher[] dispatchers;

        AgentBehaviour() {
            final Bus[] buses = Bus.values();
            dispatchers = new ParallelCommandDispatcher[buses.length];
        }
    }

    private final HashMap<String, AgentBehaviour> agentMap;
    private final BusRegistry busRegistry;
    private volatile boolean isClosed;
    private final Object lock;
    /**
     * Passed to every ParallelCommandDispatcher this layer creates.
     */
    private boolean single;

    MockBusMessagingLayer(boolean single) {
        agentMap = new HashMap<>();
        busRegistry = new BusRegistry();
        isClosed = false;
        lock = new Object();
        this.single = single;
    }

    @Override
    public void register(String agentName, Bus... buses)
            throws IOException, DuplicateAgentNameException {
        if (isClosed) {
            isClosed = false;
        }
        // An empty varargs array means every bus.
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
                final int index = bus.ordinal();
                // Buses handled earlier in this loop stay registered when the exception is thrown.
                if (busRegistry.registry[index].contains(agentName)) {
                    throw new DuplicateAgentNameException(agentName, agentName);
                }
                busRegistry.registry[index].add(agentName);
                // An existing dispatcher for this bus is kept, so listeners already added to it
                // survive.
                if (behaviour.dispatchers[index] == null) {
                    behaviour.dispatchers[index]
                            = new ParallelCommandDispatcher(single);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @param buses the buses to get registration list for
     * @return the agent name registered on the bus.
     */
    @Override
    public Set<String> getRegisteredLocalAgents(Bus... buses) {
        // A null or empty argument means every bus.
        if (buses == null || buses.length == 0) {
            buses = Bus.values();
        }
        Set<String> result = new HashSet<>();
        synchronized (lock) {
            // An agent registered on several of the requested buses is collected once, because the
            // result is a set.
            for (String agent : agentMap.keySet()) {
                for (Bus bus : buses) {
                    final int index = bus.ordinal();
                    if (busRegistry.registry[index].contains(agent)) {
                        if (!result.contains(agent)) {
                            result.add(agent);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void closeFor(String agentName, Bus... buses) {
        if (isClosed) {
            return;
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            // The whole entry is dropped once no bus is left, so a later register or connect for
            // this name starts with new dispatchers.
            final AgentBehaviour behaviour = agentMap.get(agentName);
            for (Bus bus : buses) {
                final int index = bus.ordinal();
                // Removing a name that is not in the list leaves the list unchanged.
                busRegistry.registry[index].remove(agentName);
                if (behaviour != null) {
                    behaviour.dispatchers[index] = null;
                }
            }
            // At this point every bus slot of the agent is null.
            if (behaviour != null && Arrays.stream(behaviour.dispatchers).allMatch(d -> d == null)) {
                agentMap.remove(agentName);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Only the flag changes; registrations and dispatchers stay, and sendMessage does not read
        // the flag.
        isClosed = true;
    }

    @Override
    public synchronized <T extends BusMessage> void sendMessage(
            String senderAgent, Bus bus, final T message) {
        if (bus == null) {
            throw new IllegalArgumentException("null bus");
        }
        if (message == null) {
            throw new IllegalArgumentException("null message");
        }
        synchronized (lock) {
            final ArrayList<String> busAgents
                    = busRegistry.registry[bus.ordinal()];
            // The sender must itself be registered on the bus it sends on.
            if (!busAgents.contains(senderAgent)) {
                throw new IllegalArgumentException(
                        "agent " + senderAgent + "not registered on " + bus);
            }
            final int index = bus.ordinal();
            // The message is marked sent before the destination check, so a CommandMessage with an
            // unknown destination is already marked when the exception is thrown.
            message.markSent();
            // One command object is built per send and shared by every dispatcher it is handed to
            // below.
            CommandFor<MessagingAccessLayer.BusAccess> cmdMessage
                    = new CommandFor<MessagingAccessLayer.BusAccess>() {
                        @Override
                        public void invokeOn(MessagingAccessLayer.BusAccess instance) {
                            // Forwarders from the access's list see the message before the access
                            // processes it.
                            message.markReceived();
                            ArrayList<BusMessageForwarder> forwarderList = instance.getForwarderList();
                            for (BusMessageForwarder forwarder : forwarderList) {
                                forwarder.update(message);
                            }
                            instance.processBusMessage(message);
                        }
                    };
            // A CommandMessage must name an agent that has a dispatcher on this bus; after the
            // check it is still handed to every agent on the bus, not only to the destination.
            if (message instanceof CommandMessage) {
                final String destination
                        = BusMessagingLayer.parseDestination(
                                ((CommandMessage) message).getDestination());
                final AgentBehaviour behaviour = agentMap.get(destination);
                ParallelCommandDispatcher dispatcher = null;
                if (behaviour == null) {
                    throw new DestinationsException(senderAgent, destination);
                }
                dispatcher = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    throw new DestinationsException(senderAgent, destination);
                }
            }
            // Names in the registry without a map entry or without a dispatcher for this bus are
            // skipped.
            for (String destination : busRegistry.registry[index]) {
                final AgentBehaviour behaviour = agentMap.get(destination);
                if (behaviour == null) {
                    continue;
                }
                final ParallelCommandDispatcher dispatcher
                        = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    continue;
                }
                dispatcher.dispatchCommand(cmdMessage);
            }
        }
    }

    @Override
    public void addMessageListener(String agentName,
            BusMessageForwarder forwarder, Bus... buses) {
        if (forwarder == null) {
            throw new IllegalArgumentException("null forwarder");
        }
        // After close, the forwarder is not added and no exception is raised for an unknown agent.
        if (isClosed) {
            return;
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            final AgentBehaviour behaviour = agentMap.get(agentName);
            if (behaviour == null) {
                throw new IllegalArgumentException(
                        "agent with no registration");
            }
            // If a later bus has no dispatcher, the exception leaves the forwarder attached to the
            // buses handled before it.
            for (Bus bus : buses) {
                final int index = bus.ordinal();
                final ParallelCommandDispatcher dispatcher
                        = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    throw new IllegalArgumentException(
                            agentName + " not registered with " + bus);
                }
                dispatcher.addExecutant(forwarder);
            }
        }
    }

    @Override
    public void removeMessageListener(String agentName,
            BusMessageForwarder forwarder, Bus... buses) {
        if (forwarder == null) {
            throw new IllegalArgumentException("null forwarder");
        }
        if (isClosed) {
            return;
        }
        if (buses.length == 0) {
            buses = Bus.values();
        }
        synchronized (lock) {
            final AgentBehaviour behaviour = agentMap.get(agentName);
            // An unknown agent is ignored rather than rejected, unlike in addMessageListener.
            if (behaviour == null) {
                return;
            }
            for (Bus bus : buses) {
                final int index = bus.ordinal();
                final ParallelCommandDispatcher dispatcher
                        = behaviour.dispatchers[index];
                if (dispatcher == null) {
                    // The first bus without a dispatcher ends the call, so buses after it keep the
                    // forwarder.
                    return;
                }
                dispatcher.removeExecutant(forwarder);
            }
        }
    }

    @Override
    public void connect(MessagingAccessLayer layer)
            throws DuplicateAgentNameException, IOException {
        if (isClosed) {
            isClosed = false;
        }
        String agentName = layer.getName();
        synchronized (lock) {
            AgentBehaviour behaviour;
            behaviour = agentMap.get(agentName);
            if (behaviour == null) {
                behaviour = new AgentBehaviour();
                agentMap.put(agentName, behaviour);
            }
            // The buses come from the layer's bus accesses, not from an argument.
            for (MessagingAccessLayer.BusAccess busAccess : layer.getBusAccesses()) {
                final int index = busAccess.getBus().ordinal();
                if (busRegistry.registry[index].contains(agentName)) {
                    throw new DuplicateAgentNameException(agentName, agentName);
                }
                busRegistry.registry[index].add(agentName);
                // The bus access becomes an executant only when the dispatcher is created here; if
                // register already made one for this bus, the access is not added to it.
                if (behaviour.dispatchers[index] == null) {
                    behaviour.dispatchers[index]
                            = new ParallelCommandDispatcher(single);
                    behaviour.dispatchers[index].addExecutant(busAccess);
                }
            }
        }
    }

    @Override
    public void disconnect(MessagingAccessLayer accessLayer) {
        // One array slot per bus access; if the layer has no accesses the array is empty, and
        // closeFor then treats it as every bus.
        Bus buses[] = new Bus[accessLayer.getBusAccesses().size()];
        int count = 0;
        for (MessagingAccessLayer.BusAccess busAccess : accessLayer.getBusAccesses()) {
            buses[count++] = busAccess.getBus();
        }
        closeFor(accessLayer.getName(), buses);
    }

}
