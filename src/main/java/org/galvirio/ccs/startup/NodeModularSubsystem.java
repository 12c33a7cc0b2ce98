package org.galvirio.ccs.startup;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.states.OperationalState;
import org.galvirio.ccs.command.Dictionary;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.services.AgentStateService;

/**
 * A subsystem of the older generation: built by {@link BootUtils} from a description whose top
 * node (its main module) it hosts, under the subsystem's name, and configured through its
 * {@link org.galvirio.ccs.config.LocalConfigurationProxy}. Its tag is the name of its
 * description.
 * <p>
 * A command sent to the subsystem itself that it doesn't have goes to its main module. Its
 * configuration commands ({@link Command.CommandType#CONFIGURATION}) are taken in engineering
 * mode only (opened by {@link #newConfigurationContext()}), else refused; it starts in
 * engineering mode when the system property {@code org.galvirio.ccs.startInEngineeringMode} is
 * true.
 */
public class NodeModularSubsystem extends Subsystem {

    private String tag = "";
    /** The constraints and the parameters fixed at run time that its description gives, by parameter path. */
    Map<String, String> constraints = new LinkedHashMap<>();
    Set<String> fixed = new HashSet<>();

    public NodeModularSubsystem(String name) {
        super(name, AgentInfo.AgentType.WORKER);
        if (Boolean.getBoolean("org.galvirio.ccs.startInEngineeringMode")) {
            updateAgentState(OperationalState.ENGINEERING_OK);
        }
    }

    public NodeModularSubsystem(String name, String tag) {
        this(name);
        this.tag = tag;
    }

    /** The tree of the subsystem's components. */
    public ComponentLookup getLookup() {
        return getComponentLookup();
    }

    public String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    void setLookup(ComponentLookup lookup) {
        setComponentLookup(lookup);
    }

    void rename(String name) {
        setName(name);
    }

    /** The component at the path, else the component of that name (names are unique in these subsystems). */
    @Override
    protected Object getCommandTarget(String path) {
        Object c = super.getCommandTarget(path);
        return c != null || path.contains("/") ? c : getComponentLookup().getComponentByName(path);
    }

    @Override
    protected Object getCommandTarget(String path, String command) {
        Object c = getCommandTarget(path);
        Module main = c == this && Dictionary.of(getClass()).getCommands().stream().noneMatch(e -> e.name.equals(command)) ? mainOrNull() : null;
        return main != null ? main : c;
    }

    @Override
    protected String refuseCommand(java.lang.reflect.Method command) {
        return Dictionary.commandOf(command).type() == Command.CommandType.CONFIGURATION && !isInState(OperationalState.ENGINEERING_OK)
                ? "Configuration command " + command.getName() + " refused: " + getName() + " is not in engineering mode" : null;
    }

    /** The main module: the top node of the description, below the subsystem. */
    private Module main() {
        Module m = mainOrNull();
        if (m == null) {
            throw new IllegalStateException(getName() + " has no main module");
        }
        return m;
    }

    private Module mainOrNull() {
        for (Object c : getComponentLookup().listChildren(getComponentLookup().getTopComponentNode(), Object.class)) {
            if (c instanceof Module) {
                return (Module) c;
            }
        }
        return null;
    }

    /** Changes a configuration parameter of the main module. */
    @Command(type = Command.CommandType.CONFIGURATION, description = "Changes a parameter of the main module")
    public void change(String parameter, Object value) {
        main().change(parameter, value);
    }

    /** Opens a configuration context: the subsystem switches to engineering mode, where it takes configuration commands. */
    @Command(type = Command.CommandType.ACTION, description = "Opens a configuration context (engineering mode)")
    public void newConfigurationContext() {
        switchToEngineeringMode();
    }

    /** Saves the configuration under its current name, or under the name given, which becomes its current name. */
    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves the configuration, under the name given if any")
    public void saveConfiguration(String... name) {
        if (name.length == 0) {
            saveAllChanges();
        } else {
            saveChangesForCategoriesAs(name);
        }
    }

    /** The state of that kind the subsystem is in. */
    public <E extends Enum<E>> E getState(Class<E> stateClass) {
        return getAgentService(AgentStateService.class).getState().getState(stateClass);
    }

    /** Loads the named configurations ({@code category:name}, a lone name for the default category). */
    @Command(type = Command.CommandType.CONFIGURATION, description = "Loads configurations, each as name or category:name")
    public void loadConfiguration(String... configurations) {
        getConfigurationProxy().loadConfiguration(configurations);
    }

    @Override
    @Command(type = Command.CommandType.CONFIGURATION, description = "Applies the submitted changes")
    public void commitBulkChange() {
        getConfigurationProxy().commitBulkChange();
    }

    @Override
    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves the changes of all categories")
    public void saveAllChanges() {
        getConfigurationProxy().saveAllChanges();
    }

    @Override
    @Command(type = Command.CommandType.CONFIGURATION, description = "Saves categories, each as name or category:name")
    public void saveChangesForCategoriesAs(String... categories) {
        getConfigurationProxy().saveChangesForCategoriesAs(categories);
    }
}
