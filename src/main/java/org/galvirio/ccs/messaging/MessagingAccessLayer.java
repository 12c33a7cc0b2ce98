/*
 * Wires an agent onto a set of buses, with one BusAccess per bus. For each incoming message, a
 * BusAccess runs its filters, then its pre-processors, then hands the result to every registered
 * forwarder. Filters, pre-processors and forwarders sit in copy-on-write lists or a synchronized
 * map, so they can be added while messages flow. The status bus access adds abstract hooks for
 * suspected disconnections, unusual events and unreadable messages.
 */
package org.galvirio.ccs.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.StatusMessage;

/**
 * Provides an agent's access to the messaging buses.
 *
 */
public class MessagingAccessLayer 
    {

    private final AgentInfo agent;
    private final EnumMap<Bus, BusAccess> busAccesses = new EnumMap<>(Bus.class);

    
    /**
     * Creates a new access layer for the given agent.
     * @param agent AgentInfo
     * @param buses a list of bus access descriptors to define the busses this 
     * agent is wired onto.
     */
    public MessagingAccessLayer(AgentInfo agent, BusAccess... buses)    {
        this.agent = agent;
        for(BusAccess busAccess : buses)    {
            // Keyed by bus, so if two descriptors name the same bus, the later one replaces the
            // earlier.
            busAccesses.put(busAccess.getBus(), busAccess);
        }
    }

    public String getName() {
        return agent.getName();
    }

    public AgentInfo getAgentInfo() {
        return agent;
    }

    public Collection<BusAccess> getBusAccesses()   {
        return busAccesses.values();
    }

    public BusAccess getBusAccess(Bus bus)  {
        // Null when the agent is not wired onto that bus.
        return busAccesses.get(bus);
    }

    public void addBusMessagePreProcessor(BusMessagePreProcessor preProcessor)  {
        // The agent must have an access for the pre-processor's bus; otherwise get returns null
        // and this throws NullPointerException.
        busAccesses.get(preProcessor.getBus()).addPreProcessor(preProcessor);
    }

    public static class BusAccess <T extends BusMessage> {

        /**
         * Keyed by listener and kept in insertion order, so forwarders are called in the order
         * they were first added. Adding again for the same listener swaps its forwarder without
         * moving it.
         */
        private final Map<MessageListener, BusMessageForwarder> forwarderMap = Collections.synchronizedMap(new LinkedHashMap<>());
        private final Bus bus;
        private final List<Predicate<BusMessage<? extends Serializable, ?>>> filters = new CopyOnWriteArrayList<>();
        private final List<BusMessagePreProcessor> preProcessors = new CopyOnWriteArrayList<>();
        /**
         * Forwarders that a transport hands each message to before the filters; none unless a
         * transport adds its own.
         */
        private final List<BusMessageForwarder> rawForwarders = new CopyOnWriteArrayList<>();

        public BusAccess(Bus bus) {
            this.bus = bus;
        }

        public Bus getBus() {
            return bus;
        }

        public void processBusMessage(T message) {
            // Every filter must accept the message before any pre-processor sees it.
            if(!acceptBusMessage(message))   {
                return;
            }
            boolean forwardMessage = true;
            T originalMessage = message;
            // Each pre-processor gets the output of the one before it. A null result marks the
            // message as dropped, but the rest still run on the last non-null message. For
            // example, if the second of three returns null, the third sees the first one's output
            // and the message is then discarded.
            for (BusMessagePreProcessor preProcessor : preProcessors) {
                T processedMessage = (T) preProcessor.preProcessMessage(message);
                if(processedMessage == null)    {
                    forwardMessage = false;
                } else {
                    message = processedMessage;
                }
            }
            if(!forwardMessage) {
                return;
            }
            // Identity check: only when some pre-processor returned a different object are the
            // original's timing data and origin agent copied onto the replacement.
            if(message != originalMessage)  {
                message.updateTimingInformation(originalMessage);
                message.setOriginAgentInfo(originalMessage.getOriginAgentInfo());
            }

            Collection<BusMessageForwarder> c;
            // Iterating a synchronized map's view requires holding its lock. Copying first lets
            // forwarders run outside the lock, so they may add or remove forwarders during
            // delivery.
            synchronized (forwarderMap) {
                c = new ArrayList<>(forwarderMap.values());
            }
            for (BusMessageForwarder bmf : c) {
                bmf.update(message);
            }
        }

        public void addPreProcessor(BusMessagePreProcessor preProcessor)   {
            preProcessors.add(preProcessor);
        }

        public ArrayList<BusMessageForwarder> getForwarderList() {
            // A copy of the raw forwarder list only; forwarders registered per listener through
            // addForwarder are not included.
            return new ArrayList<>(rawForwarders);
        }

        public void addForwarder(MessageListener l, BusMessageForwarder forwarder) {
            forwarderMap.put(l, forwarder);
        }

        public void removeForwarder(MessageListener l) {
            forwarderMap.remove(l);
        }

        public void processClusterDeserializationError(String address, RuntimeException e) {
            
        }

        public void addBusMessageFilter(Predicate<BusMessage<? extends Serializable, ?>> filter)   {
            filters.add(filter);
        }

        private boolean acceptBusMessage(BusMessage msg)    {
            // No filters means every message is accepted; otherwise the first rejecting filter
            // ends the check.
            if(filters.isEmpty())   {
                return true;
            }
            for (Predicate<BusMessage<? extends Serializable, ?>> filter : filters) {
                if(!filter.test(msg)) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * The access to the status bus, which also hears from the transport about agents that
     * seem to have gone and about messages it could not read.
     */
    public abstract static class StatusBusAccess extends BusAccess<StatusMessage> {

        public StatusBusAccess() {
            super(Bus.STATUS);
        }

        public abstract void processDisconnectionSuspicion(String address);

        public abstract void processAnormalEvent(Exception ex);

        public abstract void processClusterDeserializationError(String address);
    }

}
