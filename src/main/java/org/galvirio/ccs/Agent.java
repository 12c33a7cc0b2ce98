package org.galvirio.ccs;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.messages.CommandAck;
import org.galvirio.ccs.bus.messages.CommandNack;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusCommandDictionary;
import org.galvirio.ccs.bus.messages.StatusHeartBeat;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.bus.states.PhaseState;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.services.AgentLockService;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.InfluxDbClientService;
import org.galvirio.ccs.services.MessagingService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * An agent on the bus. It owns a tree of components (a {@link ComponentLookup} whose top is
 * the agent itself), gives them its services, takes them through their lifecycle when it
 * starts and stops, and runs the commands sent to them: a request for
 * {@code agent/component/...} runs the {@link org.galvirio.ccs.command.annotations.Command}
 * method of that component.
 */
public class Agent {

    protected static final Logger LOG = Logger.getLogger("org.galvirio.ccs.agent");

    private String name;
    private final AgentInfo.AgentType type;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private ComponentLookup lookup;
    private String configurationTags;
    private volatile AgentInfo agentInfo;
    private volatile AgentMessagingLayer messagingAccess;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> heartbeat;
    private final AgentCommands commands = new AgentCommands(this);

    public Agent(String name, AgentInfo.AgentType type) {
        this.name = name;
        this.type = type;
        this.agentInfo = new AgentInfo(name, type);
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "agent-" + this.name);
            t.setDaemon(true);
            return t;
        });
        addAgentService(new AgentStateService(this));
        addAgentService(new AgentPeriodicTaskService(this));
        addAgentService(new AgentPropertiesService(this));
        addAgentService(new ConfigurationService(this));
        addAgentService(new DataProviderDictionaryService(this));
        addAgentService(new MessagingService(this));
        addAgentService(new AgentLockService(this));
        addAgentService(new AlertService(this));
        addAgentService(new PersistencyService(this));
        addAgentService(new InfluxDbClientService(this));
        getAgentService(AgentStateService.class).updateAgentState(PhaseState.OFF_LINE, OperationalState.NORMAL, ConfigurationState.UNCONFIGURED);
    }

    /** Adds a service; a subclass adds its own services this way in its constructor. */
    protected final void addAgentService(Object service) {
        services.put(service.getClass(), service);
    }

    /** The service of the given class, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getAgentService(Class<T> cls) {
        for (Object s : services.values()) {
            if (cls.isInstance(s)) {
                return (T) s;
            }
        }
        return null;
    }

    List<Object> getAgentServices() {
        return new ArrayList<>(services.values());
    }

    public String getName() {
        return name;
    }

    /** Renames the agent, before it starts (an agent booted under another name). */
    protected void setName(String name) {
        if (descriptionName == null) {
            descriptionName = this.name;
        }
        this.name = name;
    }

    public AgentInfo.AgentType getType() {
        return type;
    }

    /** The agent's info; made anew when the agent starts, keeping the properties given before. */
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public void setAgentProperty(String key, String value) {
        synchronized (properties) {
            properties.put(key, value);
        }
        agentInfo.setAgentProperty(key, value);
    }

    public String getAgentProperty(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    public boolean hasAgentProperty(String key) {
        synchronized (properties) {
            return properties.containsKey(key);
        }
    }

    /** The agent's tree of components. */
    public ComponentLookup getComponentLookup() {
        if (lookup == null) {
            lookup = new ComponentLookup(new ComponentNode(name, this));
        }
        return lookup;
    }

    /** The component that a command sent to {@code agent/path} is for, or null. */
    protected Object getCommandTarget(String path) {
        return getComponentLookup().getComponentByPath(path);
    }

    /** The component that runs the command sent to {@code agent/path}: the one at the path. */
    protected Object getCommandTarget(String path, String command) {
        return getCommandTarget(path);
    }

    /** Why the agent refuses to run the {@link org.galvirio.ccs.command.annotations.Command} method now, or null: an agent takes them all. */
    protected String refuseCommand(java.lang.reflect.Method command) {
        return null;
    }

    protected void setComponentLookup(ComponentLookup lookup) {
        this.lookup = lookup;
    }

    /** The configuration tags to load, as {@code cat:tag} pairs; set before the agent starts. */
    void setConfigurationTags(String tags) {
        this.configurationTags = tags;
    }

    /** The agent's access to the buses; null until it starts. */
    public AgentMessagingLayer getMessagingAccess() {
        return messagingAccess;
    }

    /** The console agent that hosts the program's windows: the one started last, while it runs. */
    private static volatile Agent environment;

    /**
     * The bus access that the program's windows and plugins use: that of the console agent that
     * hosts them (the one {@code Main} or the Studio starts); null when none runs.
     */
    public static AgentMessagingLayer getEnvironmentMessagingAccess() {
        Agent a = environment;
        return a == null ? null : a.messagingAccess;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public ConfigurationService getConfigurationService() {
        return getAgentService(ConfigurationService.class);
    }

    public AgentPeriodicTaskService getAgentPeriodicTaskService() {
        return getAgentService(AgentPeriodicTaskService.class);
    }

    /** The command request being run by this thread, or null. */
    public CommandRequest getCommandForThisThread() {
        return commands.current();
    }

    /** Acknowledges the command this thread runs, giving how long it may take. */
    public void sendAck(Duration timeout) {
        commands.ack(timeout);
    }

    /** Refuses the command this thread runs. */
    public void sendNack(String reason) {
        commands.nack(reason);
    }

    /** Sends a status message, stamped with the agent's states. */
    public void sendStatusMessage(StatusMessage msg) {
        AgentMessagingLayer m = messagingAccess;
        if (m != null) {
            msg.setState(getAgentService(AgentStateService.class).getState());
            m.sendStatusMessage(msg);
        }
    }

    public boolean isInState(Enum<?> state) {
        return getAgentService(AgentStateService.class).isInState(state);
    }

    /** Starts the agent: joins the bus, builds and starts its components. */
    public void startAgent() {
        if (messagingAccess != null) {
            throw new IllegalStateException("Agent " + name + " is already started");
        }
        AgentStateService state = getAgentService(AgentStateService.class);
        ComponentLookup tree = getComponentLookup();
        AgentInfo info = new AgentInfo(name, type);
        info.getAgentProperties().putAll(agentInfo.getAgentProperties());
        synchronized (properties) {
            properties.forEach(info::setAgentProperty);
        }
        agentInfo = info;
        for (AgentService s : ServiceLoader.load(AgentService.class)) {
            if (s.startForAgent(info)) {
                addAgentService(s);
            }
        }
        state.updateAgentState(PhaseState.INITIALIZING);
        messagingAccess = AgentMessagingLayer.createInstance(info);
        try {
            messagingAccess.setCommandExecutor(commands);
            LookupInjector.inject(this, tree);
            lifecycle(tree, "build");
            LookupInjector.inject(this, tree);
            services(ServiceLifecycle::preInit);
            lifecycle(tree, "preInit");
            if (this instanceof Subsystem && !(this instanceof HasLifecycle)) {
                ((Subsystem) this).preInit();
            }
            getConfigurationService().initialize(tree, configurationTags);
            lifecycle(tree, "init");
            lifecycle(tree, "postInit");
            if (this instanceof Subsystem) {
                ((Subsystem) this).afterInit();
            }
            lifecycle(tree, "preStart");
            services(ServiceLifecycle::preStart);
            lifecycle(tree, "start");
            getAgentPeriodicTaskService().start();
            Map<String, Dictionary> dictionary = new LinkedHashMap<>();
            for (ComponentNode n : nodesOf(tree)) {
                dictionary.put(n.getPath(), Dictionary.of(n.getComponent().getClass()));
            }
            sendStatusMessage(new StatusCommandDictionary(dictionary));
            state.updateAgentState(PhaseState.OPERATIONAL);
            int period = Integer.parseInt(org.galvirio.ccs.bootstrap.BootstrapResourceUtils.getBootstrapSystemProperties()
                    .getProperty("org.galvirio.ccs.heartbeat.period", "10000"));
            heartbeat = scheduler.scheduleAtFixedRate(() -> sendStatusMessage(new StatusHeartBeat(period)), 0, period, TimeUnit.MILLISECONDS);
            lifecycle(tree, "postStart");
            services(ServiceLifecycle::afterStart);
            if (type == AgentInfo.AgentType.CONSOLE) {
                environment = this;
            }
        } catch (RuntimeException x) {
            LOG.error("Agent " + name + " failed to start", x);
            stop(tree);
            throw x;
        }
    }

    /**
     * Stops the agent: its components, its tasks, then its access to the bus. A component that
     * asks for the agent's shutdown from its own shutdown hook asks for nothing more.
     */
    public void shutdownAgent() {
        if (messagingAccess == null || shuttingDown) {
            return;
        }
        shuttingDown = true;
        try {
            shutdownComponents();
        } finally {
            shuttingDown = false;
        }
    }

    private volatile boolean shuttingDown;

    private void shutdownComponents() {
        getAgentService(AgentStateService.class).updateAgentState(PhaseState.CLOSING);
        ComponentLookup tree = getComponentLookup();
        List<ComponentNode> nodes = nodesOf(tree);
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Object c = nodes.get(i).getComponent();
            try {
                if (c instanceof HasLifecycle && ownsHook(c, "shutdown")) {
                    ((HasLifecycle) c).shutdown();
                }
            } catch (RuntimeException x) {
                LOG.warn("Shutdown of " + nodes.get(i).getPath() + " failed", x);
            }
        }
        try {
            getAgentPersistenceService().shutdown();
        } catch (RuntimeException x) {
            LOG.warn("Persisting the fields of " + name + " failed", x);
        }
        stop(tree);
    }

    /** Runs a start hook of the services that take part in the agent's start. */
    private void services(java.util.function.Consumer<ServiceLifecycle> hook) {
        for (Object s : getAgentServices()) {
            if (s instanceof ServiceLifecycle) {
                hook.accept((ServiceLifecycle) s);
            }
        }
    }

    /** The keeper of the {@link org.galvirio.ccs.commons.annotations.Persist} fields. */
    public PersistencyService getAgentPersistenceService() {
        return getAgentService(PersistencyService.class);
    }

    private void stop(ComponentLookup tree) {
        getAgentPeriodicTaskService().stop();
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        getAgentService(AgentStateService.class).updateAgentState(PhaseState.OFF_LINE);
        if (environment == this) {
            environment = null;
        }
        AgentMessagingLayer m = messagingAccess;
        messagingAccess = null;
        if (m != null) {
            m.shutdownBusAccess();
        }
    }

    /** Same as {@link #startAgent()}. */
    public void start() {
        startAgent();
    }

    /** Same as {@link #shutdownAgent()}. */
    public void shutdown() {
        shutdownAgent();
    }

    /** The nodes of the tree, parents before children. */
    static List<ComponentNode> nodesOf(ComponentLookup tree) {
        List<ComponentNode> out = new ArrayList<>();
        addNodes(tree, tree.getTopComponentNode(), out);
        return out;
    }

    private static void addNodes(ComponentLookup tree, ComponentNode n, List<ComponentNode> out) {
        out.add(n);
        for (Object c : tree.listChildren(n, Object.class)) {
            addNodes(tree, tree.getComponentNodeForObject(c), out);
        }
    }

    private void lifecycle(ComponentLookup tree, String hook) {
        for (ComponentNode n : nodesOf(tree)) {
            Object c = n.getComponent();
            if (!(c instanceof HasLifecycle) || !ownsHook(c, hook)) {
                continue;
            }
            HasLifecycle h = (HasLifecycle) c;
            switch (hook) {
                case "build": h.build(); break;
                case "preInit": h.preInit(); break;
                case "init": h.init(); break;
                case "postInit": h.postInit(); break;
                case "preStart": h.preStart(); break;
                case "start": h.start(); break;
                default: h.postStart(); break;
            }
        }
    }

    /**
     * Whether the component's hook is its own: the agent's own start and shutdown, which
     * start and stop the agent, are not lifecycle hooks.
     */
    private static boolean ownsHook(Object c, String hook) {
        if (!(c instanceof Agent) || !(hook.equals("start") || hook.equals("shutdown"))) {
            return true;
        }
        try {
            Class<?> d = c.getClass().getMethod(hook).getDeclaringClass();
            return d != Agent.class && d != Subsystem.class;
        } catch (NoSuchMethodException x) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Agent " + name;
    }

    /** Wraps a command's result for the bus. */
    static Serializable serializable(Object o) {
        return o == null || o instanceof Serializable ? (Serializable) o : String.valueOf(o);
    }

    /** Sends an ack for a request on the agent's bus access. */
    void ack(CommandRequest r, Duration timeout) {
        messagingAccess.sendCommandReply(new CommandAck(r, timeout));
    }

    void nack(CommandRequest r, String reason) {
        messagingAccess.sendCommandReply(new CommandNack(r, reason));
    }

    public AlertService getAlertService() {
        return getAgentService(AlertService.class);
    }

    private String descriptionName;

    /** The name the agent's description gave it, when it was booted under another name. */
    String getDescriptionName() {
        return descriptionName != null ? descriptionName : name;
    }
}
