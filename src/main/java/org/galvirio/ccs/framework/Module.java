package org.galvirio.ccs.framework;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.SerializationUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.ValueNotification;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.config.LocalConfigurationProxy;
import org.galvirio.ccs.state.State;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.structs.ViewValue;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A module of the older generation: a component of a subsystem's tree that ticks.
 * <p>
 * Once its subsystem is started, {@link #initModule()} runs (at the agent's init), then
 * {@link #tick()} runs every {@code tickMillis} milliseconds (none when it is 0 or less, or when
 * the module does not override {@code tick}), until {@link #stop()} or the agent stops.
 * <p>
 * Modules tell each other of new values Observable-style: {@code setChanged();
 * notifyObservers(new ValueUpdate(this, name, value))} reaches
 * {@link #processUpdate(Observable, ValueUpdate)} of every other module of the same tree (and of
 * any module that {@link #listens} to this one). Values and statuses for other agents are
 * published on the subsystem's status bus.
 */
public class Module extends Observable implements Configurable, HasLifecycle, Observer, Serializable {

    private static final long serialVersionUID = 1L;

    public static Logger log = Logger.getLogger("org.galvirio.ccs.framework.module");

    /** The default tick period, in milliseconds. */
    public static final int DEFAULT_TICK_MILLIS = 1000;

    protected String name;
    protected int tickMillis;

    @LookupField(strategy = LookupField.Strategy.TOP)
    private transient Subsystem subsystem;
    private transient volatile boolean ticking;
    private transient String tickTask;

    public Module() {
        this(null, DEFAULT_TICK_MILLIS);
    }

    public Module(String name) {
        this(name, DEFAULT_TICK_MILLIS);
    }

    public Module(int tickMillis) {
        this(null, tickMillis);
    }

    public Module(String name, int tickMillis) {
        this.name = name;
        this.tickMillis = tickMillis;
    }

    /** The name given at construction, else the name of the module's node in the tree. */
    @Override
    public String getName() {
        if (name == null) {
            Environment e = getEnvironment();
            if (e != null) {
                name = e.getName();
            }
        }
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.of(subsystem, this);
    }

    /** Same as {@link #getEnvironment()}. */
    public Environment getContext() {
        return getEnvironment();
    }

    /** The subsystem whose tree holds the module, or null. */
    public Subsystem getSubsystem() {
        return subsystem;
    }

    /** The component of that name in the subsystem's tree, or null. */
    public Object getComponentByName(String name) {
        Environment e = getEnvironment();
        return e == null ? null : e.getComponentByName(name);
    }

    /** The module of that name in the subsystem's tree, or null. */
    public Module getModule(String name) {
        Object o = getComponentByName(name);
        return o instanceof Module ? (Module) o : null;
    }

    @Command(type = Command.CommandType.QUERY, description = "The tick period, in milliseconds")
    public int getTickMillis() {
        return tickMillis;
    }

    /** Changes the tick period; a running tick goes on at the new period, and 0 or less stops it. */
    @Command(type = Command.CommandType.ACTION, description = "Changes the tick period, in milliseconds")
    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
        if (tickTask != null && tickMillis > 0) {
            subsystem.getAgentPeriodicTaskService().setPeriodicTaskPeriod(tickTask, Duration.ofMillis(tickMillis));
        } else if (ticking) {
            scheduleTick();
        }
    }

    /** Called once when the subsystem initializes its components. */
    public void initModule() {
    }

    /** Called every tick period once the subsystem runs. */
    public void tick() {
    }

    /** Called with the values the observed modules notify. */
    public void processUpdate(Observable source, ValueUpdate update) {
    }

    @Override
    public void update(Observable source, Object arg) {
        if (arg instanceof ValueUpdate) {
            processUpdate(source, (ValueUpdate) arg);
        }
    }

    /** Makes this module observe the given modules (or other observables). */
    public void listens(Observable... sources) {
        for (Observable o : sources) {
            o.addObserver(this);
        }
    }

    /** Observes the other modules of the tree, then runs {@link #initModule()}. */
    @Override
    public void init() {
        if (subsystem != null) {
            for (Module m : subsystem.getComponentLookup().listDescendants(subsystem.getComponentLookup().getTopComponentNode(), Module.class)) {
                if (m != this) {
                    m.addObserver(this);
                }
            }
        }
        initModule();
    }

    /** Starts ticking: the first tick comes once the subsystem runs. */
    @Override
    public void start() {
        ticking = true;
        scheduleTick();
    }

    private synchronized void scheduleTick() {
        if (tickTask != null || subsystem == null || tickMillis <= 0 || !ownsTick()) {
            return;
        }
        Environment e = getEnvironment();
        tickTask = (e == null ? getName() : subsystem.getComponentLookup().getComponentNodeForObject(this).getPath()) + "/tick";
        subsystem.getAgentPeriodicTaskService().scheduleAgentPeriodicTask(new AgentPeriodicTask(tickTask, () -> {
            if (ticking && tickMillis > 0) {
                tick();
            }
        }).withPeriod(Duration.ofMillis(tickMillis)).withIsFixedRate(true));
    }

    /** Stops ticking. */
    public void stop() {
        ticking = false;
    }

    private boolean ownsTick() {
        try {
            return getClass().getMethod("tick").getDeclaringClass() != Module.class;
        } catch (NoSuchMethodException x) {
            return false;
        }
    }

    /**
     * Publishes a named value on the status bus; as over JMS, it goes as a serialized copy, so its
     * receivers get it as it is now, whatever the module does with it afterwards.
     */
    public void publishData(String key, Object value) {
        if (subsystem != null) {
            subsystem.publishSubsystemDataOnStatusBus(new KeyValueData(key, SerializationUtils.clone((Serializable) value)));
        }
    }

    /** Same as {@link #publishData(String, Object)}. */
    public void publish(String key, Object value) {
        publishData(key, value);
    }

    /** Publishes the values as one list, each with its own time. */
    public void publishData(List<ValueNotification> values) {
        if (subsystem != null) {
            KeyValueDataList list = new KeyValueDataList(getName(), CCSTimeStamp.currentTime());
            for (ValueNotification v : values) {
                list.addData(new KeyValueData(v.getName(), v.getData(), CCSTimeStamp.currentTimeFromMillis(v.getTimeStamp())));
            }
            subsystem.publishModuleValues(list, values);
        }
    }

    /** Sends a status of the older bus on the subsystem's status bus. */
    public void sendToStatus(Status status) {
        if (subsystem != null) {
            subsystem.sendToStatus(status);
        }
    }

    /**
     * Sends a reply to the command being run, when it came on the old bus; it is logged in any
     * case.
     */
    public void sendToReply(CommandReply reply) {
        log.info(getName() + ": " + reply.getReply());
        if (subsystem != null) {
            subsystem.sendToReply(reply);
        }
    }

    /** Sets the subsystem's state. */
    public void setStateModularSubsystem(State state) {
        setStateModularSubsystem(state, null);
    }

    /** Sets the subsystem's state, saying why. */
    public void setStateModularSubsystem(State state, String reason) {
        if (subsystem != null) {
            subsystem.updateState(state, reason);
        }
    }

    /** Components below this module, by name. */
    @Override
    public <T> Map<String, T> getChildren(Class<T> type) {
        return Configurable.super.getChildren(type);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getName();
    }

    // ---- Configuration (see LocalConfigurationProxy) ----

    private LocalConfigurationProxy configuration() {
        LocalConfigurationProxy p = subsystem == null ? null : subsystem.getConfigurationProxy();
        if (p == null) {
            throw new IllegalStateException("Module " + getName() + " is in no subsystem with a configuration");
        }
        return p;
    }

    /**
     * Changes a configuration parameter of the module now: through the older configuration of
     * its subsystem, else through the subsystem's configuration service.
     */
    @Command(type = Command.CommandType.CONFIGURATION, description = "Changes a configuration parameter")
    public void change(String parameter, Object value) {
        if (subsystem != null && subsystem.getConfigurationProxy() == null) {
            subsystem.getConfigurationService().change(subsystem.getComponentLookup().getComponentNodeForObject(this).getPath(), parameter, value);
        } else {
            configuration().change(this, parameter, value);
        }
    }

    /**
     * Saves the configuration of the module's subsystem under the name, as
     * {@code saveConfiguration <name>} does (with the older configuration, the default category; else
     * each category); the tag is the description's own.
     */
    public void register(String configName, String tag) throws IOException {
        if (subsystem == null) {
            throw new IOException("Module " + getName() + " is in no subsystem");
        } else if (subsystem.getConfigurationProxy() != null) {
            subsystem.getConfigurationProxy().saveChangesForCategoriesAs(configName);
        } else {
            subsystem.getConfigurationInfo().getCategoryTags().keySet().forEach(c -> subsystem.saveChangesForCategoriesAs(c + ":" + configName));
        }
    }

    /** Submits a change of a configuration parameter, applied when the changes are committed. */
    public void submitChange(String parameter, Object value) {
        configuration().submitChange(this, parameter, value);
    }

    /** The changes submitted and not yet committed, by parameter name. */
    public Map<String, Object> getSubmittedChanges() {
        return configuration().getSubmittedChanges(this);
    }

    /** The value as the parameter's type, checked against its description. */
    public ViewValue getCheckedValueFromConfiguration(String parameter, Object value) {
        return configuration().getCheckedValue(this, parameter, value);
    }

    /** Tells the configuration of a parameter that the module changed itself. */
    public void notifyChange(String parameter, Object value) {
        configuration().notifyChange(this, parameter, value);
    }

    /**
     * Checks the module's parameters as a commit would leave them (all of them, by name); throws
     * when they are not acceptable together. Accepts everything unless overridden.
     */
    public void validateBulkChange(Map<String, Object> parametersView) {
    }

    /**
     * Sets, of the committed changes, those the module sets itself, and gives back the others,
     * which their changers then set. Sets none unless overridden.
     */
    public Map<String, Object> setBulkParameter(Map<String, Object> changes) {
        return changes;
    }

    /** A named value a module tells its observers of, with its source and time. */
    public static class ValueUpdate implements Serializable {

        private static final long serialVersionUID = 1L;

        private final transient Object source;
        private final String name;
        private final Object value;
        private final long timeStamp;

        public ValueUpdate(Object source, String name, Object value, long timeStamp) {
            this.source = source;
            this.name = name;
            this.value = value;
            this.timeStamp = timeStamp;
        }

        public ValueUpdate(Object source, String name, Object value) {
            this(source, name, value, System.currentTimeMillis());
        }

        public Object getSource() {
            return source;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
