/*
 * Gathers by reflection the annotated configuration fields of every node in the agent's tree, plus
 * setter-backed fields of older modules, into Param records keyed by path, and loads their values
 * per category from properties files. Each Param keeps the text of its last loaded or saved value,
 * and comparing that with the current text decides DIRTY against CONFIGURED. A change goes through
 * submitChange, then commit, then a state update and a listener notice. initialize must run first,
 * as it fills params and tags.
 */
package org.galvirio.ccs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.config.ConfigurationParameterDescription;
import org.galvirio.ccs.config.HasConfigurationParameterDescription;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.services.AgentService;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.utilities.beanutils.ReflectionUtils;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;
import org.galvirio.gruth.jutils.Constraints;

/**
 * The configuration of an agent: the {@link ConfigurationParameter} fields of its components.
 * <p>
 * Parameters are named {@code component/parameter}, the component being its path in the tree
 * ({@code /} for the top component). Each belongs to a category, and each category is
 * loaded under a tag. A category's values are read from the properties file
 * {@code <agent>[_<category>][__<tag>].properties}, in the directory named by the bootstrap
 * property {@code org.galvirio.ccs.config.dir} (default {@code ~/.ccs/config}) or else as a
 * resource; parameters it does not name keep the value their description gave.
 * <p>
 * Changes are submitted, then committed together; a component that handles bulk changes
 * validates them together and takes at once those of its parameters that have no changer
 * method of their own. Once changed, the agent is DIRTY until its changes are
 * saved or a configuration is loaded again.
 * <p>
 * A module of the older generation ({@link org.galvirio.ccs.framework.Module}) under an agent
 * that lacks the older configuration ({@link Subsystem#getConfigurationProxy()}) also has as
 * parameters the properties its own public setters change, each kept in the field of its name
 * (those that hold a value once the agent is built).
 */
public class ConfigurationService implements AgentService {

    /** One configuration parameter. */
    static final class Param {

        String component;
        String name;
        String category;
        String description;
        String units;
        String range;
        boolean isFinal;
        /**
         * Cleared by a component's own description; a disabled parameter is never registered, so
         * it can be neither loaded nor changed.
         */
        boolean enabled = true;
        Object owner;
        Field field;
        /**
         * Method that applies a new value in place of a direct field write; null when the
         * component has none for this name.
         */
        Method changer;
        /**
         * Text of the value last initialized, loaded or saved; the parameter is dirty while text()
         * differs from it.
         */
        String configured;

        /**
         * Joins component and name: component "/" with name gain gives "/gain", and component ccd
         * gives "ccd/gain".
         */
        String path() {
            return ConfigurationService.path(component, name);
        }

        Type type() {
            return field.getGenericType();
        }

        Object value() {
            try {
                field.setAccessible(true);
                return field.get(owner);
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
        }

        /**
         * Dirtiness checks compare this text and saving writes it, so two values that stringify
         * alike count as equal.
         */
        String text() {
            return TypeUtils.stringify(value());
        }
    }

    private final Agent agent;
    /**
     * Keyed by parameter path, in collection order: parents before children, and within a
     * component the concrete class's fields before its superclasses'.
     */
    private final Map<String, Param> params = new LinkedHashMap<>();
    /**
     * Category to tag spec, sorted by category; an empty tag means the untagged file, and a spec
     * may hold several tags joined by '|'.
     */
    private final Map<String, String> tags = new TreeMap<>();
    /**
     * Component path to parameter name to an already converted value, waiting for a commit.
     */
    private final Map<String, Map<String, Object>> submitted = new LinkedHashMap<>();
    private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();
    private ConfigurationInfo lastInfo;

    public ConfigurationService(Agent agent) {
        this.agent = agent;
    }

    /** Finds the parameters of the tree, then loads each category under its tag. */
    synchronized void initialize(ComponentLookup lookup, String tagSpec) {
        for (ComponentNode node : Agent.nodesOf(lookup)) {
            collect(node);
        }
        for (Param p : params.values()) {
            // Every category found gets an empty tag unless already known, so each one is loaded
            // and can be saved without being asked for.
            tags.putIfAbsent(p.category, "");
            // The value a component holds after build counts as configured, so parameters that no
            // file names start clean.
            p.configured = p.text();
        }
        Map<String, String> all = new LinkedHashMap<>(tags);
        // Requested tags overlay the empty defaults: known categories "" and limits with spec
        // "limits:cold" read the untagged default file and the limits file tagged cold.
        all.putAll(parseTags(tagSpec));
        load(all);
    }

    private void collect(ComponentNode node) {
        Object c = node.getComponent();
        // The top node's empty path is named "/" here and in every parameter path built from it.
        String component = node.getPath().isEmpty() ? "/" : node.getPath();
        Map<String, Method> changers = new LinkedHashMap<>();
        for (Method m : c.getClass().getMethods()) {
            ConfigurationParameterChanger cpc = m.getAnnotation(ConfigurationParameterChanger.class);
            // Only single-argument methods qualify, inherited public ones included; the
            // annotation's property name wins over one derived from the method name, so setGain
            // gives gain.
            if ((cpc != null || m.isAnnotationPresent(ConfigChanger.class)) && m.getParameterCount() == 1) {
                String n = cpc != null && !cpc.propertyName().isEmpty() ? cpc.propertyName() : propertyOf(m.getName());
                changers.put(n, m);
            }
        }
        // Walks up to but not including Object, so private superclass fields are found too; a
        // same-named parameter in a superclass replaces the earlier Param.
        for (Class<?> k = c.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                ConfigurationParameter cp = f.getAnnotation(ConfigurationParameter.class);
                if (cp == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Param p = new Param();
                p.component = component;
                p.name = cp.name().isEmpty() ? f.getName() : cp.name();
                p.category = cp.category();
                p.description = cp.description();
                p.units = cp.units();
                p.range = cp.range();
                p.isFinal = cp.isFinal();
                p.owner = c;
                p.field = f;
                p.changer = changers.get(p.name);
                if (c instanceof HasConfigurationParameterDescription) {
                    ConfigurationParameterDescription d = ((HasConfigurationParameterDescription) c).getConfigurationParameterDescription(p.name);
                    if (d != null) {
                        p.enabled = d.isEnabled();
                        p.category = d.getCategory() == null ? p.category : d.getCategory();
                        p.description = d.getDescription() == null ? p.description : d.getDescription();
                        p.units = d.getUnits() == null ? p.units : d.getUnits();
                        p.range = d.getRange() == null ? p.range : d.getRange();
                    }
                }
                if (p.enabled) {
                    params.put(p.path(), p);
                }
            }
        }
        // The setter-backed branch runs for older-generation modules unless the agent is a
        // Subsystem with a configuration proxy of its own.
        if (c instanceof org.galvirio.ccs.framework.Module && !(agent instanceof Subsystem && ((Subsystem) agent).getConfigurationProxy() != null)) {
            for (Method m : c.getClass().getMethods()) {
                Class<?> owner = m.getDeclaringClass();
                // A candidate is a public one-argument set method declared in a Module subclass
                // but not in Module itself; its field is looked up by the derived property name.
                Field f = m.getName().startsWith("set") && m.getParameterCount() == 1 && owner != org.galvirio.ccs.framework.Module.class
                        && org.galvirio.ccs.framework.Module.class.isAssignableFrom(owner) ? ReflectionUtils.findField(c.getClass(), propertyOf(m.getName())) : null;
                // The field type must equal the setter's parameter type exactly, so an int field
                // with an Integer setter is not taken; an annotated parameter already at that path
                // wins.
                if (f != null && f.getType() == m.getParameterTypes()[0] && !Modifier.isStatic(f.getModifiers()) && !params.containsKey(path(component, f.getName()))) {
                    Param p = new Param();
                    p.component = component;
                    p.name = f.getName();
                    p.category = p.description = p.units = p.range = "";
                    p.owner = c;
                    p.field = f;
                    p.changer = m;
                    // Only fields that hold a value at collection time are kept; a primitive field
                    // reads back boxed and so is always kept.
                    if (p.value() != null) {
                        params.put(p.path(), p);
                    }
                }
            }
        }
    }

    private static String propertyOf(String setter) {
        // setGain gives gain; a name that is just set, or does not start with it, is kept whole
        // with its first letter lowered.
        String n = setter.startsWith("set") && setter.length() > 3 ? setter.substring(3) : setter;
        return Character.toLowerCase(n.charAt(0)) + n.substring(1);
    }

    /**
     * {@code cat:tag} pairs, separated by commas; a lone tag is for the default category, the
     * tag {@code <alias>} is the agent's own default configuration, and {@code cat:tag|tag...}
     * loads the tags in turn, a later one overriding, as the build tags of {@link BootUtils}.
     */
    static Map<String, String> parseTags(String spec) {
        Map<String, String> out = new LinkedHashMap<>();
        if (spec == null) {
            return out;
        }
        // <alias> is removed before splitting, so "<alias>" alone names nothing and
        // "limits:<alias>" selects the untagged limits file.
        for (String s : spec.replace("<alias>", "").split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                int i = s.indexOf(':');
                // A piece with no colon is for the default category: "limits:cold, warm" gives
                // limits=cold and ""=warm; a repeated category keeps its last tag.
                out.put(i < 0 ? "" : s.substring(0, i).trim(), i < 0 ? s : s.substring(i + 1).trim());
            }
        }
        return out;
    }

    /** Loads each given category under its tag, as {@code cat:tag} pairs. */
    public synchronized void loadCategories(String... spec) {
        load(parseTags(String.join(",", spec)));
    }

    /**
     * Categories are applied in map order; a missing tagged file throws midway, with earlier
     * categories already set and tags, submissions and state untouched.
     */
    private void load(Map<String, String> toLoad) {
        ConfigurationInfo before = lastInfo;
        for (Map.Entry<String, String> t : toLoad.entrySet()) {
            // The build tags chose the description's build properties when it was booted (BootUtils).
            if (t.getKey().equals("build")) {
                continue;
            }
            // Tags of one category are read in turn, so for "cold|night" a key in the night file
            // overrides the same key from cold.
            for (String tag : t.getValue().split("\\|")) {
                tag = tag.trim();
                Properties p = read(t.getKey(), tag);
                // A missing file is an error only for a named tag; an empty tag whose untagged
                // file is absent is skipped.
                if (p == null && !tag.isEmpty()) {
                    throw new IllegalArgumentException("No configuration " + tag + " for category " + t.getKey());
                }
                if (p == null) {
                    continue;
                }
                for (Param par : params.values()) {
                    // Only parameters of this category whose path is a key are set; other keys in
                    // the file are ignored.
                    if (par.category.equals(t.getKey()) && p.containsKey(par.path())) {
                        set(par, convert(par, p.getProperty(par.path())));
                        // Resetting configured makes loaded values count as clean.
                        par.configured = par.text();
                    }
                }
            }
        }
        tags.putAll(toLoad);
        // Any load discards pending submitted changes.
        submitted.clear();
        updateState();
        // Listeners hear LOAD even when no value changed.
        fire(before, ConfigurationListener.ConfigurationOperation.LOAD);
    }

    public void addConfigurationListener(ConfigurationListener l) {
        listeners.add(l);
    }

    public void removeConfigurationListener(ConfigurationListener l) {
        listeners.remove(l);
    }

    /** Tells the listeners of the configuration now and the one they were last told of. */
    private void fire(ConfigurationInfo before, ConfigurationListener.ConfigurationOperation op) {
        // lastInfo is replaced before listeners run; a listener that throws stops the rest, and
        // listeners run holding this service's lock.
        lastInfo = getConfigurationInfo();
        for (ConfigurationListener l : listeners) {
            l.configurationChanged(lastInfo, before, op);
        }
    }

    /**
     * The properties of the agent's {@code build} category, read from its configuration file
     * {@code <agent>_build[__<tag>].properties}, its tags ({@code tag|tag...}) in turn, a later one
     * overriding (empty when it has none).
     */
    public synchronized Properties getBuildProperties() {
        Properties out = new Properties();
        // With no build tag the split yields one empty tag, so only the untagged build file is
        // read; missing files are skipped here.
        for (String tag : tags.getOrDefault("build", "").split("\\|")) {
            Properties p = read("build", tag.trim());
            if (p != null) {
                out.putAll(p);
            }
        }
        return out;
    }

    private Properties read(String category, String tag) {
        String file = fileName(category, tag);
        try {
            // The configuration directory is tried first, then the bootstrap resource of the same
            // name, so a file on disk shadows a packaged one.
            File f = new File(BootstrapResourceUtils.getConfigDirectory(), file);
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    Properties p = new Properties();
                    p.load(in);
                    return p;
                }
            }
            try (InputStream in = BootstrapResourceUtils.getBootstrapResource(file)) {
                if (in == null) {
                    // An agent booted under another name falls back on the configuration of
                    // the name its description gave it.
                    String own = agent.getDescriptionName();
                    // The fallback reads once under the description's name and does not fall back
                    // again; when the names match, null means no configuration.
                    return own.equals(agent.getName()) ? null : readAs(own, category, tag);
                }
                Properties p = new Properties();
                p.load(in);
                return p;
            }
        } catch (IOException x) {
            throw new IllegalStateException("Cannot read configuration " + file, x);
        }
    }

    private String fileName(String category, String tag) {
        // Agent cam, category limits, tag cold gives cam_limits__cold.properties; an empty
        // category and tag give cam.properties.
        return agent.getName() + (category.isEmpty() ? "" : "_" + category) + (tag.isEmpty() ? "" : "__" + tag) + ".properties";
    }

    /** Saves the current values of all categories under their tags. */
    public synchronized void saveAllChanges() {
        saveChangesForCategoriesAs(tags.keySet().stream().filter(c -> !c.equals("build")).toArray(String[]::new));
    }

    /** Saves the given categories, each as {@code cat} (under its tag) or {@code cat:tag}. */
    public synchronized void saveChangesForCategoriesAs(String... spec) {
        for (String s : spec) {
            int i = s.indexOf(':');
            String cat = i < 0 ? s.trim() : s.substring(0, i).trim();
            // An unknown category throws, but categories earlier in the spec are already written.
            if (!tags.containsKey(cat)) {
                throw new IllegalArgumentException("No configuration category " + cat);
            }
            // Without an explicit tag, the category's current tag is used.
            String tag = i < 0 ? tags.get(cat) : s.substring(i + 1).trim();
            Properties p = new Properties();
            for (Param par : params.values()) {
                if (par.category.equals(cat)) {
                    p.setProperty(par.path(), par.text());
                }
            }
            File dir = BootstrapResourceUtils.getConfigDirectory();
            dir.mkdirs();
            // Only the last tag of a pipe list names the file: current spec "cold|night" writes
            // cam_limits__night.properties.
            try (OutputStream out = new FileOutputStream(new File(dir, fileName(cat, tag.substring(tag.lastIndexOf('|') + 1).trim())))) {
                p.store(out, "configuration of " + agent.getName() + ", category " + cat);
            } catch (IOException x) {
                throw new IllegalStateException("Cannot save configuration category " + cat, x);
            }
            // The whole spec, pipes included, is recorded as the category's tag.
            tags.put(cat, tag);
            for (Param par : params.values()) {
                if (par.category.equals(cat)) {
                    // Saved values now count as configured, so the category is clean.
                    par.configured = par.text();
                }
            }
        }
        updateState();
    }

    /** Submits a change, applied when changes are committed. */
    public synchronized void submitChange(String component, String parameter, Object value) {
        // Unknown parameters and final ones are refused here, before anything is stored.
        Param p = param(component, parameter);
        if (p.isFinal) {
            throw new IllegalArgumentException("Parameter " + p.path() + " is final");
        }
        // Conversion happens at submit, so a value that does not convert fails now; submitting the
        // same parameter again replaces the earlier value.
        submitted.computeIfAbsent(p.component, k -> new LinkedHashMap<>()).put(p.name, convert(p, value));
    }

    public synchronized Map<String, Map<String, Object>> getSubmittedChanges() {
        // Only the outer map is copied; the per-component maps inside are the ones the service
        // holds.
        return new LinkedHashMap<>(submitted);
    }

    public synchronized void dropSubmittedChanges() {
        submitted.clear();
    }

    /** Applies the submitted changes of every component. */
    public synchronized void commitBulkChange() {
        // Keys are copied since commit removes entries; a failing component stops the loop and
        // leaves later components' changes submitted.
        for (String c : new ArrayList<>(submitted.keySet())) {
            commit(c);
        }
    }

    /** Applies the submitted changes of one component. */
    synchronized void commit(String component) {
        // Changes are taken out before being applied, so a commit that fails drops them instead of
        // leaving them pending.
        Map<String, Object> changes = submitted.remove(component);
        if (changes == null || changes.isEmpty()) {
            return;
        }
        ConfigurationInfo before = lastInfo;
        try {
            // Every value is range-checked before any is set, so one out-of-range value aborts
            // with nothing applied.
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                checkRange(param(component, e.getKey()), e.getValue());
            }
            // All parameters of one component path share one owner, so the first change's owner
            // stands for the component.
            Object owner = param(component, changes.keySet().iterator().next()).owner;
            if (owner instanceof ConfigurationBulkChangeHandler) {
                // The handler validates the full picture: every current value of the component
                // overlaid with the changes; a rejection aborts before any value is set.
                Map<String, Object> view = new LinkedHashMap<>();
                for (Param p : params.values()) {
                    if (p.component.equals(component)) {
                        view.put(p.name, p.value());
                    }
                }
                view.putAll(changes);
                ((ConfigurationBulkChangeHandler) owner).validateBulkChange(view);
                Map<String, Object> bulk = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    Param p = param(component, e.getKey());
                    // Parameters with a changer are set one by one; the rest go to the handler in
                    // one setParameterBulk call.
                    if (p.changer != null) {
                        set(p, e.getValue());
                    } else {
                        bulk.put(e.getKey(), e.getValue());
                    }
                }
                if (!bulk.isEmpty()) {
                    ((ConfigurationBulkChangeHandler) owner).setParameterBulk(bulk);
                }
            } else {
                // Without a bulk handler, values are set in submission order; a failure midway
                // leaves the earlier ones applied.
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    set(param(component, e.getKey()), e.getValue());
                }
            }
        } finally {
            // State and status are refreshed even when the commit fails, but listeners are told
            // only on success.
            updateState();
        }
        fire(before, ConfigurationListener.ConfigurationOperation.COMMIT);
    }

    /** Changes one parameter now. */
    public synchronized void change(String component, String parameter, Object value) {
        // Other pending changes of the component are set aside so only this value is committed,
        // then put back whether or not it succeeds.
        Map<String, Object> pending = submitted.remove(component);
        try {
            submitChange(component, parameter, value);
            commit(component);
        } finally {
            if (pending != null) {
                submitted.put(component, pending);
            }
        }
    }

    public ComponentConfigurationEnvironment getComponentConfigurationEnvironment(String component) {
        return new ComponentConfigurationEnvironment(this, component);
    }

    /** The agent's configuration now. */
    public synchronized ConfigurationInfo getConfigurationInfo() {
        List<ConfigurationParameterInfo> infos = new ArrayList<>();
        for (Param p : params.values()) {
            String now = p.text();
            // Each entry carries the configured and current text and flags the parameter dirty
            // when they differ.
            infos.add(new ConfigurationParameterInfo(p.component, p.name, p.category, p.field.getType().getSimpleName(),
                    p.description, p.units, p.range, p.isFinal, p.configured, now, !now.equals(p.configured)));
        }
        return new ConfigurationInfo(tags, infos);
    }

    /** Whether any parameter differs from its configured value. */
    public synchronized boolean isDirty() {
        return params.values().stream().anyMatch(p -> !p.text().equals(p.configured));
    }

    private void updateState() {
        AgentStateService s = agent.getAgentService(AgentStateService.class);
        s.updateAgentState(isDirty() ? ConfigurationState.DIRTY : ConfigurationState.CONFIGURED);
        // The status message goes out only once the agent has bus access, after it starts; before
        // that only the state is set.
        if (agent.getMessagingAccess() != null) {
            agent.sendStatusMessage(new StatusConfigurationInfo(getConfigurationInfo()));
        }
    }

    private static String path(String component, String parameter) {
        return component.equals("/") ? "/" + parameter : component + "/" + parameter;
    }

    private Param param(String component, String parameter) {
        Param p = params.get(path(component, parameter));
        if (p == null) {
            throw new IllegalArgumentException("No configuration parameter " + component + "/" + parameter);
        }
        return p;
    }

    private static Object convert(Param p, Object value) {
        // A string for a non-String field is parsed against the field's generic type.
        if (value instanceof String && p.field.getType() != String.class) {
            return InputConversionEngine.convertArgToType((String) value, p.type());
        }
        // A value of another type is stringified and parsed again as the field's type, so an
        // Integer given for a double field is reparsed; null passes through unconverted.
        if (value != null && !box(p.field.getType()).isInstance(value)) {
            return InputConversionEngine.convertArgToType(TypeUtils.stringify(value), p.type());
        }
        return value;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        // A new one-element primitive array holds the type's default, which Array.get returns
        // boxed: int gives Integer.
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass();
    }

    private static void checkRange(Param p, Object value) {
        // Only Number values of parameters with a non-empty range are checked.
        if (p.range.isEmpty() || !(value instanceof Number)) {
            return;
        }
        try {
            // The value's class name, its text and the range go to Constraints; its error is
            // rethrown prefixed with the parameter path.
            Constraints.check(value.getClass().getName(), String.valueOf(value), p.range);
        } catch (IllegalArgumentException x) {
            throw new IllegalArgumentException(p.path() + ": " + x.getMessage(), x);
        }
    }

    private static void set(Param p, Object value) {
        try {
            if (p.changer != null) {
                p.changer.invoke(p.owner, value);
            } else {
                p.field.setAccessible(true);
                p.field.set(p.owner, value);
            }
        } catch (java.lang.reflect.InvocationTargetException x) {
            Throwable t = x.getCause();
            // A changer's runtime exception passes through as is; a checked one is wrapped in
            // IllegalArgumentException.
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalArgumentException(t);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /**
     * The build properties of an agent, for a spec {@code build:<tag>[|<tag>...]}: those of the
     * files {@code <agent>_build__<tag>.properties}, a later tag's overriding an earlier one's.
     */
    public static Properties getBuildProperties(String agent, String spec) {
        Properties out = new Properties();
        // The text after the first colon is split on '|': "build:a|b" reads a then b, b
        // overriding; a missing file for any tag throws.
        for (String tag : spec.substring(spec.indexOf(':') + 1).split("\\|")) {
            try {
                Properties p = readAs(agent, "build", tag.trim());
                if (p == null) {
                    throw new IllegalArgumentException("No build properties " + tag + " for " + agent);
                }
                out.putAll(p);
            } catch (IOException x) {
                throw new IllegalStateException("Cannot read build properties " + tag + " of " + agent, x);
            }
        }
        return out;
    }

    private static Properties readAs(String name, String category, String tag) throws IOException {
        String file = name + (category.isEmpty() ? "" : "_" + category) + (tag.isEmpty() ? "" : "__" + tag) + ".properties";
        File f = new File(BootstrapResourceUtils.getConfigDirectory(), file);
        try (InputStream in = f.exists() ? new FileInputStream(f) : BootstrapResourceUtils.getBootstrapResource(file)) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            return p;
        }
    }
}
