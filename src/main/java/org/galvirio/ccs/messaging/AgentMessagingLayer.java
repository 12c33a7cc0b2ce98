package org.galvirio.ccs.messaging;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandReply;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.LogMessage;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * MessagingAccess is responsible for the listener management of connected
 * subsystem.
 */
public class AgentMessagingLayer {

    public static boolean skipInitialization = false;
    private final Logger curLogger = Logger.getLogger("org.galvirio.ccs.bus");
    private final BusApplicationLayer layer;
    /**
     * Registry of every instance made through createInstance. Instances built with the package
     * constructor are not added. Copy-on-write, so callers can iterate it while instances are
     * added or removed.
     */
    private static final List<AgentMessagingLayer> msgAccesses = new CopyOnWriteArrayList<>();
    private final AgentInfo agentInfo;
    /**
     * Accepts only messages whose origin is not this agent, so the default listener overloads
     * never receive this agent's own messages.
     */
    private final Predicate<BusMessage<? extends Serializable, ?>> filterMessagesFromThisAgent;
    private final CountDownLatch connection = new CountDownLatch(1);

    /**
     * Creates a MessagingAccess object for the given subsystem.
     *
     * @param agentInfo
     * @return a MessagingAccess object.
     */
    public static AgentMessagingLayer createInstance(final AgentInfo agentInfo) {
        // Connecting may throw; then nothing is registered.
        AgentMessagingLayer messagingAccess = new AgentMessagingLayer(agentInfo);
        messagingAccess.layer.connect();
        messagingAccess.connection.countDown();
        msgAccesses.add(messagingAccess);
        return messagingAccess;
    }

    /**
     * Package-private; only createInstance connects the instance to the transport and adds it
     * to the registry.
     */
    AgentMessagingLayer(AgentInfo agentInfo) {
        if (agentInfo == null) {
            throw new RuntimeException("MessagingAccess cannot have null Agent");
        }
        this.agentInfo = agentInfo;
        this.layer = new BusApplicationLayer(agentInfo, this);
        this.filterMessagesFromThisAgent = BusMessageFilterFactory.messageOrigin(agentInfo.getName()).negate();
    }

    /**
     *
     * @return the agent info for the agent associated with this MessagingAccess.
     */
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    /**
     * Returns the name of the agent associated with this MessagingAccess.
     */
    public String getAgentName() {
        return agentInfo.getName();
    }

    /**
     *
     * @return the BusApplicationLayer
     */
    protected BusApplicationLayer getApplicationLayer() {
        return layer;
    }

    /**
     * Shuts down the bus access and unregisters this instance.
     */
    public void shutdownBusAccess() {
        // The layer is closed before the instance leaves the registry. If close throws, the
        // instance stays registered.
        this.layer.close();
        msgAccesses.remove(this);
    }

    /** Waits until this layer is connected to the transport. */
    public void waitForMessageLayerConnection() {
        try {
            connection.await();
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
    }

    /** Adds a pre-processor that sees the messages of its bus before the listeners. */
    public void addBusMessagePreProcessor(BusMessagePreProcessor preProcessor) {
        layer.addBusMessagePreProcessor(preProcessor);
    }

    public AgentPresenceManager getAgentPresenceManager() {
        return layer.getAgentPresenceManager();
    }

    /**
     * Register a LogMessageListener.
     *
     * @param l the listener.
     * @see LogMessageListener
     */
    public void addLogMessageListener(final LogMessageListener l) {
        // Uses the filter that drops this agent's own messages. To receive everything, use the
        // two-argument overload with a null filter, which the forwarders treat as accept-all.
        addLogMessageListener(l, filterMessagesFromThisAgent);
    }

    /**
     * Register a LogMessageListener.
     *
     * @param l the listener.
     * @param filter the filter for the listener
     * @see LogMessageListener
     */
    public void addLogMessageListener(final LogMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        layer.addLogListener(l, filter);
    }

    /**
     * Register a StatusMessageListener.
     *
     * @param l the listener.
     * @see StatusMessageListener
     */
    public void addStatusMessageListener(final StatusMessageListener l) {
        addStatusMessageListener(l, filterMessagesFromThisAgent);
    }

    /**
     * Register a StatusMessageListener.
     *
     * @param l the listener.
     * @param filter the filter for the listener
     * @see StatusMessageListener
     */
    public void addStatusMessageListener(final StatusMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        layer.addStatusListener(l, filter);
    }

    /**
     * Register a CommandMessageListener.
     *
     * @param l the CommandMessageListener.
     * @see CommandMessageListener
     */
    public void addCommandMessageListener(final CommandMessageListener l) {
        addCommandMessageListener(l, filterMessagesFromThisAgent);
    }

    /**
     * Register a CommandMessageListener.
     *
     * @param l the listener.
     * @param filter the filter for the listener
     * @see CommandMessageListener
     */
    public void addCommandMessageListener(final CommandMessageListener l, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        layer.addCommandListener(l, filter);
    }

    /**
     * Removes a previously registered LogMessageListener.
     *
     * @param l the LogMessageListener.
     */
    public void removeLogMessageListener(final LogMessageListener l) {
        layer.removeLogListener(l);
    }

    /**
     * Removes a previously registered StatusMessageListener.
     *
     * @param l the StatusMessageListener.
     */
    public void removeStatusMessageListener(final StatusMessageListener l) {
        layer.removeStatusListener(l);
    }

    /**
     * Removes a previously registered CommandMessageListener.
     *
     * @param l the CommandMessageListener.
     */
    public void removeCommandMessageListener(final CommandMessageListener l) {
        layer.removeCommandListener(l);
    }

    /**
     * Sends a LogMessage on the bus.
     *
     * @param logMsg the log message.
     */
    public void sendLogMessage(final LogMessage logMsg) {
        // Stamps this agent as the origin on the caller's message object. The layer rejects
        // messages whose origin name is null.
        logMsg.setOriginAgentInfo(getAgentInfo());
        layer.sendLog(logMsg);
    }

    /**
     * Sends a StatusMessage on the bus.
     *
     * @param statusMsg the status message.
     */
    public void sendStatusMessage(final StatusMessage statusMsg) {
        statusMsg.setOriginAgentInfo(getAgentInfo());
        curLogger.finest("sending status " + statusMsg);
        layer.sendStatus(statusMsg);
    }

    /**
     * Sends a CommandRequest to its destination agent.
     *
     * @param cmdMsg CommandRequest object.
     * @param originator the originator notified of the replies
     */
    public void sendCommandRequest(final CommandRequest cmdMsg, CommandOriginator originator) {
        // The layer throws if the destination is empty or names an agent the presence manager does
        // not know. In that case the originator is not registered.
        cmdMsg.setOriginAgentInfo(getAgentInfo());
        layer.sendCommand(cmdMsg, originator);
    }

    /**
     * Reply to a CommandRequest message.
     *
     * @param cmdMsg CommandReply object.
     */
    public void sendCommandReply(final CommandReply cmdMsg) {
        cmdMsg.setOriginAgentInfo(getAgentInfo());
        layer.reply(cmdMsg);
    }

    /**
     *
     * @param e CommandExecutor that executes the command requests addressed
     * to this agent
     */
    public void setCommandExecutor(CommandExecutor e) {
        // Only one executor may ever be set; a second call throws, even with the same executor.
        layer.setCommandExecutor(e);
    }

    public void setClusterDeserializationErrorHandler(ClusterDeserializationErrorHandler h) {
        layer.setClusterDeserializationErrorHandler(h);
    }

    static List<AgentMessagingLayer> getMessagingAccesses() {
        return msgAccesses;
    }

    /**
     * Debug dump written to standard output, not to the logger.
     */
    static void printMessagingAccessInfo(AgentMessagingLayer msgAccess) {
        System.out.println("MessagingAccess " + msgAccess.getAgentName());
        BusApplicationLayer layer = msgAccess.getApplicationLayer();
        System.out.println("BusApplicationLayer " + layer);
        BusMessagingLayer messagingLayer = layer.getBusMessagingLayer();
        System.out.println("BusMessagingLayer " + messagingLayer);
        Set<String> localAgents = messagingLayer.getRegisteredLocalAgents();
        System.out.println("Local Agents " + localAgents.size());
        for (String agent : localAgents) {
            System.out.println("\t" + agent);
        }
    }
}
