/*
 * Connects one agent to the bus transport and routes its traffic. The constructor obtains the
 * transport, builds the log, status and command bus accesses with an optional group filter, and
 * installs the presence manager as a status listener; connect() is called afterwards to open the
 * transport. Outgoing log, status, command and reply messages are checked for an origin name and
 * sent under this agent's name. Incoming command messages go through the base bus-access
 * processing, then requests for this agent reach the single CommandExecutor and replies for it
 * reach the CommandOriginator recorded when the request was sent. Each listener is wrapped with
 * its filter in a forwarder keyed by the listener.
 */
package org.galvirio.ccs.messaging;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.definition.Bus;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandMessage;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandReply;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.CommandResult;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * This class represents an independent layer on top of the Bus that
 * provides all the bus related features in a unified manner. This class is used
 * by the MessagingAccess instances and should be used only internal to a
 * MessagingAccess. It must not be used directly by Agents.
 */
/* package */
class BusApplicationLayer {

    private final AgentInfo agentInfo;
    /**
     * Agent name taken at construction; each send passes it to the transport as the sender,
     * whatever the message's own origin info holds.
     */
    private final String subsystemName;
    private final BusMessagingLayer busMessagingLayer;
    private final static Logger log = Logger.getLogger("org.galvirio.ccs.bus.layer");
    private final MessagingAccessLayer messagingAccessLayer;
    private final AgentPresenceManager agentPresenceManager;
    /**
     * Both forwarders are created at field initialisation, so they already exist when the
     * constructor's anonymous command bus access refers to them.
     */
    private final ForwarderToCommandExecutor commandExecutorForwarder = new ForwarderToCommandExecutor();
    private final ForwarderToCommandOriginator commandOriginatorForwarder = new ForwarderToCommandOriginator();
    /**
     * Starts as the no-op DEFAULT; the status bus access reads this field on each error, so a
     * handler set later applies to errors reported after that.
     */
    private ClusterDeserializationErrorHandler cdeh = ClusterDeserializationErrorHandler.DEFAULT;

    BusApplicationLayer(AgentInfo agentInfo, AgentMessagingLayer agentMessagingLayer) {
        final String clazz = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.transport", "jgroups:udp_ccs:");
        final String defClp = BootstrapResourceUtils.getBootstrapSystemProperties().getProperty("org.galvirio.ccs.transport.properties", "");
        // A checked TransportException is wrapped unchecked, so construction either gets a
        // connection or fails; nothing is connected yet at this point.
        try {
            this.busMessagingLayer = TransportManager.getConnection(clazz, defClp);
        } catch (TransportException exc) {
            throw new RuntimeException(exc);
        }
        this.agentInfo = agentInfo;
        this.subsystemName = agentInfo.getName();
        //construct access layer and bus access and add it to the access layer
        MessagingAccessLayer.BusAccess<LogMessage> logBusAccess = new MessagingAccessLayer.BusAccess<>(Bus.LOG);
        // Disconnection suspicions and abnormal events are passed to the presence manager, and
        // deserialization errors go to the current error handler.
        MessagingAccessLayer.BusAccess<StatusMessage> statusBusAccess = new MessagingAccessLayer.StatusBusAccess() {

            @Override
            public void processDisconnectionSuspicion(String address) {
                // agentPresenceManager is only assigned near the end of the constructor, so these
                // null checks cover a callback that runs before that assignment.
                if (getAgentPresenceManager() != null) {
                    getAgentPresenceManager().disconnecting(address);
                }
            }

            @Override
            public void processAnormalEvent(Exception ex) {
                if (agentPresenceManager != null) {
                    agentPresenceManager.anormalEvent(ex);
                }
            }

            @Override
            public void processClusterDeserializationError(String address) {
                cdeh.process(address);
            }
        };
        MessagingAccessLayer.BusAccess<CommandMessage> commandBusAccess = new MessagingAccessLayer.BusAccess<CommandMessage>(Bus.COMMAND) {

            @Override
            public void processBusMessage(CommandMessage message) {
                // The base processing runs first, so it still happens for a request even when the
                // executor forwarder below throws for lack of an executor.
                super.processBusMessage(message);
                if (message instanceof CommandRequest) {
                    commandExecutorForwarder.update((CommandRequest) message);
                } else if (message instanceof CommandReply) {
                    commandOriginatorForwarder.update((CommandReply) message);
                }
            }
        };
        // The group filter is added only when this agent has a group. Example: for group "A", a
        // message from an agent in group "B" is dropped, while one from group "A" or from an agent
        // with no group passes. An agent with no group gets no group filter and sees all groups.
        String groupNameFilter = agentInfo.getAgentProperty("group");
        if (groupNameFilter != null) {
            Predicate<BusMessage<? extends Serializable, ?>> groupFilter = (bm ->{
                String group = bm.getOriginAgentInfo().getAgentProperty("group");
                if (group == null) {
                    return true;
                } else {
                    return group.equals(groupNameFilter);
                }
            });
            logBusAccess.addBusMessageFilter(groupFilter);
            statusBusAccess.addBusMessageFilter(groupFilter);
            commandBusAccess.addBusMessageFilter(groupFilter);

        }
        this.messagingAccessLayer = new MessagingAccessLayer(agentInfo, logBusAccess, statusBusAccess, commandBusAccess);
        agentPresenceManager = new AgentPresenceManager(agentInfo, agentMessagingLayer);
        // Filtering out this agent's own status messages keeps the presence manager tracking only
        // other agents.
        addStatusListener(agentPresenceManager, BusMessageFilterFactory.messageOrigin(this.agentInfo.getName()).negate());
    }

    /**
     * Connects to the transport. This happens last, so filters, bus accesses and the presence
     * listener are in place before any message arrives. A duplicate agent name is rethrown
     * unchecked. The agents already on the transport are then known to the presence manager.
     */
    void connect() {
        try {
            this.busMessagingLayer.connect(messagingAccessLayer);
        } catch (DuplicateAgentNameException | IOException ex) {
            throw new RuntimeException(ex);
        }
        // The registered-agent set is copied into a new list before being handed to the presence
        // manager.
        agentPresenceManager.membersJoined(new java.util.ArrayList<>(busMessagingLayer.getRegisteredLocalAgents()), true);
    }

    void addBusMessagePreProcessor(BusMessagePreProcessor preProcessor) {
        messagingAccessLayer.addBusMessagePreProcessor(preProcessor);
    }

    /* package */ final BusMessagingLayer getBusMessagingLayer() {
        return busMessagingLayer;
    }

    AgentInfo getAgentInfo() {
        return agentInfo;
    }

    void sendCommand(CommandRequest cmd, CommandOriginator originator) {
        String destination = BusMessagingLayer.parseDestination(cmd.getDestination());
        // A destination that parses to null or empty is rejected before any presence check or
        // originator bookkeeping.
        if (destination == null || destination.isEmpty()) {
            throw new RuntimeException("Invalid destination for command " + cmd);
        }
        // An agent registered on the transport is reachable at once, before its first status
        // has told the presence manager of it.
        if (!getAgentPresenceManager().agentExists(destination)
                && !busMessagingLayer.getRegisteredLocalAgents(Bus.COMMAND).contains(destination)) {
            DestinationsException exc = new DestinationsException(subsystemName, new Object[]{destination});
            log.fine("sending fail (closed)" + subsystemName + " to destination " + destination);
            log.warn("destination problem", exc);
            throw exc;
        }

        // The originator is recorded before the send, under the correlation id that replies carry
        // back, so a reply arriving right after the send finds it.
        commandOriginatorForwarder.addCommandOriginator(cmd.getCorrelationId(), originator);

        if (cmd.getOriginAgentInfo().getName() == null) {
            throw new RuntimeException("Agent name must not be null");
        }
        // Requests and replies share the COMMAND bus; receivers tell them apart by type when the
        // message comes in.
        busMessagingLayer.sendMessage(subsystemName, Bus.COMMAND, cmd);
    }

    void sendStatus(StatusMessage status) {
        String origin = status.getOriginAgentInfo().getName();
        if (origin == null) {
            throw new RuntimeException("Agent name must not be null");
        }
        busMessagingLayer.sendMessage(subsystemName, Bus.STATUS, status);
    }

    void sendLog(LogMessage evt) {
        String origin = evt.getOriginAgentInfo().getName();
        if (origin == null) {
            throw new RuntimeException("Agent name must not be null");
        }
        busMessagingLayer.sendMessage(subsystemName, Bus.LOG, evt);
    }

    void reply(CommandReply cmd) {
        String origin = cmd.getOriginAgentInfo().getName();
        if (origin == null) {
            throw new RuntimeException("Agent name must not be null");
        }
        busMessagingLayer.sendMessage(subsystemName, Bus.COMMAND, cmd);
    }

    /**
     * Runs on each incoming command request and hands those addressed to this agent to the one
     * registered executor.
     */
    class ForwarderToCommandExecutor implements BusMessageForwarder<CommandRequest> {

        /**
         * volatile so that an executor set on one thread is seen by the thread delivering command
         * messages.
         */
        private volatile CommandExecutor commandExecutor;

        void setCommandExecutor(CommandExecutor commandExecutor) {
            if (this.commandExecutor != null) {
                // Only one executor is allowed per agent; a second call throws and keeps the
                // first.
                throw new RuntimeException("A CommandExecutor is already registered for this Agent. There can be only one!");
            }
            this.commandExecutor = commandExecutor;
        }

        @Override
        public void update(CommandRequest message) {
            String destination = message.getDestination();
            // Only the part before the first slash names the agent. Example: "cam/shutter" becomes
            // "cam", so it matches an agent named "cam".
            if (destination.contains("/")) {
                destination = destination.substring(0, destination.indexOf("/"));
            }
            if (!destination.equals(getAgentInfo().getName())) {
                return;
            }
            if (commandExecutor == null) {
                // A request addressed to this agent with no executor set throws back into the
                // command bus processing.
                throw new RuntimeException("A CommandExecutor has not been registered for this Agent.");
            }
            try {
                commandExecutor.executeCommandRequest(message);
            } catch (Exception throwable) {
                throwable.printStackTrace();
                log.error("on command :" + throwable);
            }
        }
    }

    /**
     * Delivers replies to the originator of each request, pairing the ack with the result even
     * when the result arrives first.
     */
    class ForwarderToCommandOriginator implements BusMessageForwarder<CommandReply> {

        private class RequestData {

            CommandOriginator originator;
            CommandResult result;
            boolean ackReceived;

            RequestData(CommandOriginator originator) {
                this.originator = originator;
            }
        }
        /**
         * Maps a correlation id to its pending request; the entry is removed after a nack, or once
         * both the ack and the result have been delivered.
         */
        private final ConcurrentHashMap<UUID, RequestData> currentRequests = new ConcurrentHashMap<>();

        void addCommandOriginator(UUID originatorId, CommandOriginator originator) {
            currentRequests.put(originatorId, new RequestData(originator));
        }

        @Override
        public void update(CommandReply message) {
            String destination = message.getDestination();
            // Unlike requests, the reply destination is compared whole, with no slash stripping.
            if (!destination.equals(getAgentInfo().getName())) {
                return;
            }
            UUID originatorId = message.getCorrelationId();
            // The lock makes the check and update of ackReceived and result one step, so an ack
            // and a result handled on different threads cannot both miss each other.
            synchronized (this) {
                RequestData reqData = currentRequests.get(originatorId);
                if (reqData == null) {
                    // A reply whose correlation id is not recorded, or whose request has already
                    // completed, throws here.
                    throw new RuntimeException("Could not find the originator of the CommandRequest " + message.getEncodedData());
                }
                // Trace: result then ack stores the result, and the ack later delivers processAck
                // then processResult and removes the entry; ack then result sets ackReceived, and
                // the result is delivered on arrival. Either way the originator sees the ack
                // before the result.
                if (message instanceof CommandAck) {
                    reqData.originator.processAck((CommandAck) message);
                    if (reqData.result == null) {
                        reqData.ackReceived = true;
                    } else {
                        reqData.originator.processResult(reqData.result);
                        currentRequests.remove(originatorId);
                    }
                } else if (message instanceof CommandNack) {
                    reqData.originator.processNack((CommandNack) message);
                    // A nack ends the request at once; a result stored earlier is dropped with the
                    // entry.
                    currentRequests.remove(originatorId);
                } else if (message instanceof CommandResult) {
                    if (reqData.ackReceived) {
                        reqData.originator.processResult((CommandResult) message);
                        currentRequests.remove(originatorId);
                    } else {//ack not yet received. keep the result and wait for it
                        // The result is held and delivered only when the ack arrives.
                        reqData.result = (CommandResult) message;
                    }
                }
            }
        }
    }

    /**
     * The three listener forwarders below each pass a message on to their listener only when the
     * filter accepts it; a null filter passes every message.
     */
    private class ForwarderToCommandListeners implements BusMessageForwarder<CommandMessage> {

        private final CommandMessageListener listener;
        private final Predicate<BusMessage<? extends Serializable, ?>> filter;

        ForwarderToCommandListeners(CommandMessageListener listener, Predicate<BusMessage<? extends Serializable, ?>> filter) {
            this.listener = listener;
            this.filter = filter;
        }

        @Override
        public void update(CommandMessage message) {
            if (this.filter == null || filter.test(message)) {
                listener.onCommandMessage(message);
            }
        }
    }

    private class ForwarderToStatusListeners implements BusMessageForwarder<StatusMessage> {

        private final StatusMessageListener listener;
        private final Predicate<BusMessage<? extends Serializable, ?>> filter;

        ForwarderToStatusListeners(StatusMessageListener listener, Predicate<BusMessage<? extends Serializable, ?>> filter) {
            this.listener = listener;
            this.filter = filter;
        }

        @Override
        public void update(StatusMessage message) {
            if (this.filter == null || filter.test(message)) {
                listener.onStatusMessage(message);
            }
        }
    }

    private class ForwarderToLogListeners implements BusMessageForwarder<LogMessage> {

        private final LogMessageListener listener;
        private final Predicate<BusMessage<? extends Serializable, ?>> filter;

        ForwarderToLogListeners(LogMessageListener listener, Predicate<BusMessage<? extends Serializable, ?>> filter) {
            this.listener = listener;
            this.filter = filter;
        }

        @Override
        public void update(LogMessage message) {
            if (this.filter == null || filter.test(message)) {
                listener.onLogMessage(message);
            }
        }
    }

    void setCommandExecutor(CommandExecutor executor) {
        commandExecutorForwarder.setCommandExecutor(executor);
    }

    /**
     * The listener itself is the forwarder's key, so removal takes the same listener object that
     * was added.
     */
    void addCommandListener(CommandMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        ForwarderToCommandListeners forwarder = new ForwarderToCommandListeners(l, filter);
        messagingAccessLayer.getBusAccess(Bus.COMMAND).addForwarder(l, forwarder);
    }

    void removeCommandListener(CommandMessageListener l) {
        messagingAccessLayer.getBusAccess(Bus.COMMAND).removeForwarder(l);
    }

    void addStatusListener(StatusMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        ForwarderToStatusListeners forwarder = new ForwarderToStatusListeners(l, filter);
        messagingAccessLayer.getBusAccess(Bus.STATUS).addForwarder(l, forwarder);
    }

    void removeStatusListener(StatusMessageListener l) {
        messagingAccessLayer.getBusAccess(Bus.STATUS).removeForwarder(l);
    }

    void addLogListener(LogMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        ForwarderToLogListeners forwarder = new ForwarderToLogListeners(l, filter);
        messagingAccessLayer.getBusAccess(Bus.LOG).addForwarder(l, forwarder);
    }

    void removeLogListener(LogMessageListener l) {
        messagingAccessLayer.getBusAccess(Bus.LOG).removeForwarder(l);
    }

    void setClusterDeserializationErrorHandler(ClusterDeserializationErrorHandler h) {
        this.cdeh = h;
    }

    void close() {
        // Only the transport side is disconnected; the executor, pending originators and listeners
        // remain registered on this object.
        busMessagingLayer.disconnect(messagingAccessLayer);
    }

    public AgentPresenceManager getAgentPresenceManager() {
        return agentPresenceManager;
    }

}
