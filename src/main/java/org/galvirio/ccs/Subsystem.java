package org.galvirio.ccs;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentLock;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.config.LocalConfigurationProxy;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.UnauthorizedLevelException;
import org.galvirio.ccs.services.UnauthorizedLockException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A worker agent: it publishes its data on the status bus, and answers the commands common to
 * all subsystems (configuration and mode), besides those of its components.
 */
public class Subsystem extends Agent {

    private volatile LocalConfigurationProxy configurationProxy;

    public Subsystem(String name, AgentInfo.AgentType type) {
        super(name, type);
    }

    public Subsystem(String name) {
        this(name, AgentInfo.AgentType.WORKER);
    }

    /** A window-side subsystem of the older generation: a listener, named later by {@link #setName}. */
    public Subsystem() {
        this(null, AgentInfo.AgentType.LISTENER);
    }

    /** A helper to run one command of the subsystem: its preconditions, acknowledgement and failure. */
    public CommandHelper helper() {
        return new CommandHelper(this);
    }

    /** Publishes data (a value, or a list of them) on the status bus. */
    public void publishSubsystemDataOnStatusBus(KeyValueData data) {
        sendStatusMessage(new StatusSubsystemData(data));
    }

    /** Publishes a value under a key on the status bus, as the mid generation's modules do. */
    public void publishStatus(String key, Object value) {
        publishSubsystemDataOnStatusBus(new KeyValueData(key, value));
    }

    /**
     * Publishes an older module's values on the status bus; when the old bus runs apart (over JMS)
     * they reach it as the older generation sent them, one trending status of the notifications.
     */
    public void publishModuleValues(KeyValueData data, java.util.List<org.galvirio.ccs.bus.ValueNotification> values) {
        super.sendStatusMessage(new StatusSubsystemData(data));
        if (fac != null && !(fac instanceof org.galvirio.ccs.bus.BusMessagingFactory)) {
            sendToStatus(new org.galvirio.ccs.bus.TrendingStatus(values));
        }
    }

    public Logger getLogger() {
        return LOG;
    }

    /** The configuration proxy of a subsystem of the older generation; null for the others. */
    public LocalConfigurationProxy getConfigurationProxy() {
        return configurationProxy;
    }

    /** Gives the subsystem the configuration of the older generation, over its tree. */
    public void setConfigurationProxy(LocalConfigurationProxy proxy) {
        this.configurationProxy = proxy;
        proxy.setSubsystem(this);
    }

    /** Sets the agent's states; see {@link AgentStateService#updateAgentState}. */
    public void updateAgentState(Enum<?>... states) {
        getAgentService(AgentStateService.class).updateAgentState(states);
    }

    /** Waits until the agent's states satisfy the predicate; false if the time ran out. */
    public boolean waitFor(Predicate<StateBundle> predicate, long timeout, TimeUnit unit) throws InterruptedException {
        return getAgentService(AgentStateService.class).waitFor(predicate, timeout, unit);
    }

    @Command(type = Command.CommandType.ACTION, description = "Locks the subsystem for a user, held by one of its agents")
    public AgentLock lock(String owner, String holder) throws UnauthorizedLockException {
        return getAgentService(AgentLockService.class).lock(owner, holder);
    }

    @Command(type = Command.CommandType.ACTION, description = "Makes another agent of the user the holder of its lock")
    public AgentLock attachLock(String owner, String holder) throws UnauthorizedLockException {
        return getAgentService(AgentLockService.class).attachLock(owner, holder);
    }

    @Command(type = Command.CommandType.ACTION, description = "Releases the user's lock")
    public void unlock(String owner) throws UnauthorizedLockException {
        getAgentService(AgentLockService.class).unlock(owner);
    }

    @Command(type = Command.CommandType.ACTION, description = "Sets the level of the user's lock")
    public void setLockLevel(String owner, int level) throws UnauthorizedLockException, UnauthorizedLevelException {
        getAgentService(AgentLockService.class).setLevel(owner, level);
    }

    @Command(type = Command.CommandType.QUERY, description = "The lock on the subsystem, if any")
    public AgentLock getLock() {
        return getAgentService(AgentLockService.class).getLock();
    }

    @Command(type = Command.CommandType.ACTION, description = "Halts the subsystem's components at once")
    public void halt() {
        signal(new org.galvirio.ccs.framework.Signal(org.galvirio.ccs.framework.SignalLevel.HALT));
    }

    @Command(type = Command.CommandType.ACTION, description = "Stops the subsystem's components in order")
    public void stop() {
        signal(new org.galvirio.ccs.framework.Signal(org.galvirio.ccs.framework.SignalLevel.STOP));
    }

    /** Sends a signal to the components that handle signals, parents before children. */
    public void signal(org.galvirio.ccs.framework.Signal signal) {
        walk(getComponentLookup().getTopComponentNode(), signal);
    }

    private boolean walk(org.galvirio.ccs.description.ComponentNode node, org.galvirio.ccs.framework.Signal signal) {
        org.galvirio.ccs.framework.TreeWalkerDiag d = org.galvirio.ccs.framework.TreeWalkerDiag.GO;
        if (node.getComponent() instanceof org.galvirio.ccs.framework.SignalHandler) {
            d = ((org.galvirio.ccs.framework.SignalHandler) node.getComponent()).signal(signal);
        }
        if (d == org.galvirio.ccs.framework.TreeWalkerDiag.STOP) {
            return false;
        }
        if (d == org.galvirio.ccs.framework.TreeWalkerDiag.GO) {
            for (Object c : getComponentLookup().listChildren(node, Object.class)) {
                if (!walk(getComponentLookup().getComponentNodeForObject(c), signal)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Command(type = Command.CommandType.ACTION, description = "Switches the subsystem to engineering mode")
    public void switchToEngineeringMode() {
        updateAgentState(OperationalState.ENGINEERING_OK);
    }

    @Command(type = Command.CommandType.ACTION, description = "Switches the subsystem back to normal mode")
    public void switchToNormalMode() {
        updateAgentState(OperationalState.NORMAL);
    }

    @Command(type = Command.CommandType.QUERY, description = "The configuration parameters and their values")
    public ConfigurationInfo getConfigurationInfo() {
        return getConfigurationService().getConfigurationInfo();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Changes a configuration parameter now")
    public void change(String component, String parameter, String value) {
        getConfigurationService().change(component, parameter, value);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Submits a change, applied by commitBulkChange")
    public void submitChange(String component, String parameter, String value) {
        getConfigurationService().submitChange(component, parameter, value);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Submits changes to a component's parameters")
    public void submitChanges(String component, Map<String, Object> changes) {
        changes.forEach((p, v) -> getConfigurationService().submitChange(component, p, v));
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Applies the submitted changes")
    public void commitBulkChange() {
        getConfigurationService().commitBulkChange();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Drops the submitted changes")
    public void dropSubmittedChanges() {
        getConfigurationService().dropSubmittedChanges();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves the changes of all categories")
    public void saveAllChanges() {
        getConfigurationService().saveAllChanges();
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves categories, each as cat or cat:tag")
    public void saveChangesForCategoriesAs(String... categories) {
        getConfigurationService().saveChangesForCategoriesAs(categories);
    }

    @Command(type = Command.CommandType.CONFIGURATION, description = "Loads categories, each as cat:tag")
    public void loadCategories(String... categories) {
        getConfigurationService().loadCategories(categories);
    }

    // ---- Members of the older module generation (framework.Module and the old bus) ----

    /** Sends a status of the older bus on the status bus, stamped with the sender and its state. */
    public void sendToStatus(org.galvirio.ccs.bus.Status status) {
        status.setOrigin(getName());
        status.setState(String.valueOf(getAgentService(AgentStateService.class).getState()));
        org.galvirio.ccs.bus.MessagingFactory f = fac;
        if (f != null) {
            f.sendStatus(status);
        } else {
            publishSubsystemDataOnStatusBus(new KeyValueData(status.getClass().getSimpleName(), status));
        }
    }

    /** Sets the subsystem's state, as older modules do; the reason, if any, goes with it on the bus. */
    public void updateState(org.galvirio.ccs.state.State state, String reason) {
        updateAgentState(state);
        if (reason != null) {
            org.galvirio.ccs.bus.Status s = new org.galvirio.ccs.bus.Status();
            s.setSummary(state + ": " + reason);
            sendToStatus(s);
        }
    }

    /** Publishes a piece of metadata (a limit, a unit...) of a published value. */
    public void publishMetaData(String dataName, String metadataName, String value) {
        sendToStatus(new org.galvirio.ccs.bus.MetadataStatus(dataName, metadataName, value));
    }

    /** Tells the bus of an alarm. */
    public void broadcastAlarm(String message) {
        LOG.error(getName() + " alarm: " + message);
        sendToStatus(new org.galvirio.ccs.bus.AlarmStatus(message, true));
    }

    /** Tells the bus that an alarm is cleared. */
    public void broadcastAlarmClear(String message) {
        LOG.info(getName() + " alarm cleared: " + message);
        sendToStatus(new org.galvirio.ccs.bus.AlarmStatus(message, false));
    }

    /** Raises the subsystem's alarm (alert {@code <name>Alarm}) with the message as its cause. */
    public void raiseAlarm(String message) {
        getAlertService().raiseAlert(new org.galvirio.ccs.bus.data.Alert(getName() + "Alarm", "Alarm raised by " + getName()),
                org.galvirio.ccs.bus.states.AlertState.ALARM, message);
    }

    /** The old bus, as this subsystem uses it once started. */
    protected org.galvirio.ccs.bus.MessagingFactory fac;
    protected static final Logger log = LOG;
    private volatile boolean listenToStatus;
    private volatile int statusBroadcastPeriod = 10;
    private org.galvirio.ccs.bus.CommandListener oldBusCommands;
    private org.galvirio.ccs.bus.StatusListener oldBusStatuses;
    private java.util.concurrent.ScheduledFuture<?> oldBusHeartBeat;
    private final ThreadLocal<org.galvirio.ccs.bus.MessagingFactory> oldBusCommand = new ThreadLocal<>();

    /** Sends a reply to the command of the old bus that this thread runs, if it runs one. */
    public void sendToReply(org.galvirio.ccs.bus.CommandReply reply) {
        org.galvirio.ccs.bus.MessagingFactory f = oldBusCommand.get();
        if (f != null) {
            f.reply(reply);
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    /** Makes {@link #fac} the old-bus access of this subsystem; it already is once the subsystem started. */
    public void updateCurrentSubsystem() {
        if (fac == null) {
            fac = org.galvirio.ccs.bus.MessagingFactory.getInstance().forSubsystem(getName());
        }
    }

    /** Whether {@link #onStatus} is told of the statuses of the old bus. */
    public void setListenToStatus(boolean listen) {
        this.listenToStatus = listen;
    }

    /** The period, in seconds, of the heartbeat the subsystem sends on the old bus (0: none). */
    public void setStatusBroadcastPeriod(int seconds) {
        this.statusBroadcastPeriod = seconds;
    }

    /** Called with each status of the old bus when the subsystem listens to them. */
    public void onStatus(org.galvirio.ccs.bus.BusMessage status) {
    }

    /** Called with the replies to the commands the subsystem sent on the old bus. */
    public void onReply(org.galvirio.ccs.bus.CommandReply reply) {
    }

    /** Called with the acknowledgements of the commands the subsystem sent on the old bus. */
    public void onAck(org.galvirio.ccs.bus.CommandAck ack) {
    }

    /**
     * Sends a status message; when the old bus runs apart from the agents' bus (over JMS), the data
     * the subsystem publishes also go there, each as a trending status of one value notification
     * whose data is the key-value datum.
     */
    @Override
    public void sendStatusMessage(org.galvirio.ccs.bus.messages.StatusMessage msg) {
        super.sendStatusMessage(msg);
        org.galvirio.ccs.bus.MessagingFactory f = fac;
        if (f != null && !(f instanceof org.galvirio.ccs.bus.BusMessagingFactory) && msg instanceof StatusSubsystemData
                && !(((StatusSubsystemData) msg).getObject().getValue() instanceof org.galvirio.ccs.bus.Status)) {
            KeyValueData d = ((StatusSubsystemData) msg).getObject();
            org.galvirio.ccs.bus.TrendingStatus s = new org.galvirio.ccs.bus.TrendingStatus(
                    java.util.List.of(new org.galvirio.ccs.bus.ValueNotification(d.getKey(), d)));
            s.setOrigin(getName());
            f.sendStatus(s);
        }
    }

    /** Starts the agent, then joins the old bus under its name. */
    @Override
    public void startAgent() {
        super.startAgent();
        org.galvirio.ccs.bus.MessagingFactory f = org.galvirio.ccs.bus.MessagingFactory.getInstance().forSubsystem(getName());
        if (f instanceof org.galvirio.ccs.bus.BusMessagingFactory) {
            ((org.galvirio.ccs.bus.BusMessagingFactory) f).bind(this);
        }
        fac = f;
        oldBusCommands = new org.galvirio.ccs.bus.CommandListener() {
            @Override
            public void onCommand(org.galvirio.ccs.bus.Command command) {
                String d = command.getDestination();
                if (d != null && (d.equals(getName()) || d.startsWith(getName() + "/"))) {
                    f.reply(new org.galvirio.ccs.bus.CommandAck());
                    Object r;
                    oldBusCommand.set(f);
                    try {
                        r = command.execute(Subsystem.this::executeOldBusCommand);
                    } catch (Exception x) {
                        r = x;
                    } finally {
                        oldBusCommand.remove();
                    }
                    f.reply(new org.galvirio.ccs.bus.CommandReply(r));
                }
            }

            @Override
            public void onReply(org.galvirio.ccs.bus.CommandReply reply) {
                Subsystem.this.onReply(reply);
            }

            @Override
            public void onAck(org.galvirio.ccs.bus.CommandAck ack) {
                Subsystem.this.onAck(ack);
            }
        };
        f.addCommandListener(oldBusCommands);
        if (listenToStatus) {
            oldBusStatuses = this::onStatus;
            f.addStatusListener(oldBusStatuses);
        }
        if (!(f instanceof org.galvirio.ccs.bus.BusMessagingFactory) && statusBroadcastPeriod > 0) {
            oldBusHeartBeat = getScheduler().scheduleAtFixedRate(() -> sendToStatus(new org.galvirio.ccs.bus.HeartBeatStatus(statusBroadcastPeriod, null)),
                    0, statusBroadcastPeriod, TimeUnit.SECONDS);
        }
    }

    /** Leaves the old bus, then stops the agent. */
    @Override
    public void shutdownAgent() {
        org.galvirio.ccs.bus.MessagingFactory f = fac;
        if (f != null) {
            if (oldBusHeartBeat != null) {
                oldBusHeartBeat.cancel(false);
                sendToStatus(new org.galvirio.ccs.bus.StatusForEnd());
            }
            f.removeCommandListener(oldBusCommands);
            if (oldBusStatuses != null) {
                f.removeStatusListener(oldBusStatuses);
            }
            fac = null;
            f.shutdownBusAccess();
        }
        super.shutdownAgent();
    }

    /** Runs a command of the old bus: the command method of the component at the destination. */
    private Object executeOldBusCommand(String destination, String command, Object[] arguments) throws Exception {
        int slash = destination.indexOf('/');
        Object target = getCommandTarget(slash < 0 ? "" : destination.substring(slash + 1), command);
        if (target == null) {
            throw new org.galvirio.ccs.bus.BadCommandException("No component at " + destination);
        }
        java.lang.reflect.Method m;
        try {
            m = org.galvirio.ccs.command.LocalCommandSet.find(target, command, arguments.length);
        } catch (IllegalArgumentException x) {
            throw new org.galvirio.ccs.bus.BadCommandException(x.getMessage());
        }
        String refusal = refuseCommand(m);
        if (refusal != null) {
            throw new org.galvirio.ccs.bus.CommandRejectedException(refusal);
        }
        try {
            return m.invoke(target, org.galvirio.ccs.command.LocalCommandSet.convert(m, arguments));
        } catch (java.lang.reflect.InvocationTargetException x) {
            throw x.getCause() instanceof Exception ? (Exception) x.getCause() : x;
        }
    }

    /**
     * The component at the path; a command sent to the subsystem itself that it lacks is for the
     * first component of its tree that has it.
     */
    @Override
    protected Object getCommandTarget(String path, String command) {
        Object target = getCommandTarget(path);
        if (target == this && !hasCommand(getClass(), command)) {
            for (Object m : getComponentLookup().listDescendants(getComponentLookup().getTopComponentNode(), Object.class)) {
                if (hasCommand(m.getClass(), command)) {
                    return m;
                }
            }
        }
        return target;
    }

    private static boolean hasCommand(Class<?> cls, String command) {
        return org.galvirio.ccs.command.Dictionary.of(cls).getCommands().stream().anyMatch(e -> e.name.equals(command));
    }

    /** The hardware address of this machine's first network interface that has one, as hex pairs. */
    public static String getEthHardAddress() {
        try {
            for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = n.getHardwareAddress();
                if (mac != null && mac.length > 0 && !n.isLoopback()) {
                    StringBuilder b = new StringBuilder();
                    for (byte x : mac) {
                        b.append(b.length() == 0 ? "" : ":").append(String.format("%02x", x));
                    }
                    return b.toString();
                }
            }
        } catch (java.net.SocketException x) {
            LOG.warn("Cannot read the network interfaces", x);
        }
        return null;
    }

    @Command(type = Command.CommandType.QUERY, description = "The alerts raised and not cleared")
    public RaisedAlertSummary getRaisedAlertSummary() {
        return getAlertService().getRaisedAlertSummary();
    }

    @Command(type = Command.CommandType.QUERY, description = "The alerts the subsystem may raise")
    public String printRegisteredAlerts() {
        return getAlertService().printRegisteredAlerts();
    }

    @Command(type = Command.CommandType.ACTION, description = "Clears raised alerts, by id")
    public java.util.List<String> clearAlerts(String... alertIds) {
        return getAlertService().clearAlerts(alertIds);
    }

    @Command(type = Command.CommandType.ACTION, description = "Clears all the raised alerts that may be cleared")
    public java.util.List<String> clearAllAlerts() {
        return getAlertService().clearAllAlerts();
    }

    @Command(type = Command.CommandType.ACTION, description = "Acknowledges raised alerts, by id, for a user")
    public void acknowledgeAlertsForUser(String user, String message, String... alertIds) {
        getAlertService().acknowledgeAlertsForUser(user, message, alertIds);
    }

    @Command(type = Command.CommandType.ACTION, description = "Takes back the acknowledgement of raised alerts, by id")
    public void unacknowledgeAlerts(String... alertIds) {
        getAlertService().unacknowledgeAlerts(alertIds);
    }

    /** Called when the components are about to be configured, lookup fields filled. */
    public void preInit() {
    }

    /** Called once the components are initialized, before the agent starts. */
    public void afterInit() {
    }
}
