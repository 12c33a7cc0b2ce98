package org.galvirio.ccs.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.bus.states.ConfigurationState;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.BulkSettingException;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.framework.annotations.ConfigChanger;
import org.galvirio.ccs.utilities.beanutils.ReflectionUtils;
import org.galvirio.ccs.utilities.conv.InputConversionEngine;
import org.galvirio.ccs.utilities.conv.TypeUtils;
import org.galvirio.ccs.utilities.structs.ViewValue;

/**
 * The configuration of a subsystem of the older generation, over a profile of its description.
 * <p>
 * The parameters of a component are its {@link ConfigurationParameter} fields and the properties
 * that its changers ({@link ConfigChanger} or {@link ConfigurationParameterChanger} methods)
 * change: {@code setXxx(value)} changes {@code xxx}; a changer of several arguments changes the
 * parameters named by its arguments, all together. A parameter is named
 * {@code component//parameter} after its component's node name; its value is read from the
 * field of its name, or its getter.
 * <p>
 * A change is submitted, then committed with the other changes submitted for its component:
 * first every value is checked against its description's constraint (a
 * {@link BulkSettingException} when it breaks it), every parameter must have a way to be set
 * (a changer, a changer of several arguments all given, or a {@link ConfigurationParameter}
 * field), and a {@link Module} validates the view of its parameters as they would be; a failure
 * there leaves everything as it was, the changes still submitted. Then a module takes what it
 * sets itself ({@link Module#setBulkParameter}), the changers of several arguments run, then
 * the others; a failure there drops the changes and leaves the subsystem UNCONFIGURED. Changes
 * sent as commands may not change a parameter that its description fixes at run time.
 * <p>
 * A configuration is saved per category under a name, through a {@link WriterProvider}, with
 * the values that differ from the description's; loading a configuration sets every other
 * parameter back to the description's value.
 */
public class LocalConfigurationProxy {

    private static WriterProvider defaultWriterProvider;

    /** One parameter of one component. */
    static final class Param {

        Object owner;
        String component;
        String name;
        String category = "";
        String range = "";
        boolean isFinal;
        boolean annotated;
        Type type;
        Class<?> raw;
        Field field;
        Method getter;
        Method changer;
        ParameterDescription description;
        String configured;
        String initial;

        String path() {
            return new ParameterPath(component, "", name).toString();
        }

        Object value() {
            try {
                if (field != null) {
                    field.setAccessible(true);
                    return field.get(owner);
                }
                return getter.invoke(owner);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException("Cannot read " + path(), x);
            }
        }

        String text() {
            return textOf(value());
        }

        String constraint() {
            return description != null ? description.getConstraints() : range;
        }

        boolean fixedAtRuntime() {
            return isFinal || description != null && description.isNotModifiableAtRuntime();
        }
    }

    private final ASubsystemDescription description;
    private final AConfigProfile profile;
    private final WriterProvider writerProvider;
    private Subsystem subsystem;
    private Map<String, Param> params;
    private final Map<Object, List<Method>> multiChangers = new IdentityHashMap<>();
    private final Map<Object, Map<String, Object>> submitted = new IdentityHashMap<>();
    private final Map<String, String> configs = new TreeMap<>();

    /** A proxy over the profile, saving through the default writer provider. */
    public LocalConfigurationProxy(ConfigProfile profile) {
        this(profile, null);
    }

    /** A proxy over the profile, saving through the given writer provider (the default when null). */
    public LocalConfigurationProxy(ConfigProfile profile, WriterProvider writerProvider) {
        this.profile = (AConfigProfile) profile;
        this.description = this.profile.getSubsystemDesc();
        this.writerProvider = writerProvider;
    }

    /**
     * The writer provider of the proxies that have none of their own: the one set, else files
     * {@code <tag>[_<category>][__<configuration>].properties} in the configuration directory
     * (bootstrap property {@code org.galvirio.ccs.config.dir}, default {@code ~/.ccs/config}).
     */
    public static synchronized WriterProvider getWriterProvider() {
        if (defaultWriterProvider == null) {
            defaultWriterProvider = new FileWriterProvider();
        }
        return defaultWriterProvider;
    }

    /** Sets the writer provider of the proxies that have none of their own; null for the files. */
    public static synchronized void setWriterProvider(WriterProvider provider) {
        defaultWriterProvider = provider;
    }

    private WriterProvider writer() {
        return writerProvider != null ? writerProvider : getWriterProvider();
    }

    public ConfigProfile getProfile() {
        return profile;
    }

    public SubsystemDescription getSubsystemDescription() {
        return description;
    }

    /** Puts the proxy over the subsystem's tree, with the profile's values. */
    public synchronized void setSubsystem(Subsystem subsystem) {
        this.subsystem = subsystem;
        params = new LinkedHashMap<>();
        multiChangers.clear();
        collect(subsystem.getComponentLookup(), params, multiChangers);
        for (Param p : params.values()) {
            p.description = description.getParamDescriptionMap().get(p.path());
            p.configured = p.text();
            p.initial = p.configured;
        }
        String name = profile.getName();
        int colon = name.indexOf(':');
        load(Map.of(colon < 0 ? "" : name.substring(0, colon), colon < 0 ? name : name.substring(colon + 1)), profile.getValues());
    }

    /** The descriptions of the parameters of the tree; constraints and fixed parameters by path. */
    public static List<ParameterDescription> describeParameters(ComponentLookup tree, Map<String, String> constraints, Set<String> fixed) {
        Map<String, Param> found = new LinkedHashMap<>();
        collect(tree, found, new IdentityHashMap<>());
        List<ParameterDescription> out = new ArrayList<>();
        for (Param p : found.values()) {
            String c = constraints.getOrDefault(p.path(), p.range);
            out.add(new ParameterDescription(new ParameterBase(ParameterPath.valueOf(p.path()), box(p.raw).getName(), p.text()),
                    c, p.category, p.isFinal || fixed.contains(p.path())));
        }
        return out;
    }

    private static void collect(ComponentLookup tree, Map<String, Param> out, Map<Object, List<Method>> multi) {
        List<ComponentNode> nodes = new ArrayList<>();
        nodes.add(tree.getTopComponentNode());
        for (int i = 0; i < nodes.size(); i++) {
            ComponentNode n = nodes.get(i);
            for (Object child : tree.listChildren(n, Object.class)) {
                nodes.add(tree.getComponentNodeForObject(child));
            }
            if (!(n.getComponent() instanceof Agent)) {
                collect(n.getKey(), n.getComponent(), out, multi);
            }
        }
    }

    private static void collect(String component, Object c, Map<String, Param> out, Map<Object, List<Method>> multi) {
        Map<String, Method> single = new LinkedHashMap<>();
        List<Method> several = new ArrayList<>();
        for (Method m : c.getClass().getMethods()) {
            ConfigurationParameterChanger cpc = m.getAnnotation(ConfigurationParameterChanger.class);
            if (cpc == null && !m.isAnnotationPresent(ConfigChanger.class)) {
                continue;
            }
            if (m.getParameterCount() == 1) {
                single.put(cpc != null && !cpc.propertyName().isEmpty() ? cpc.propertyName() : propertyOf(m.getName()), m);
            } else if (m.getParameterCount() > 1 && Arrays.stream(m.getParameters()).allMatch(Parameter::isNamePresent)) {
                several.add(m);
            }
        }
        multi.put(c, several);
        Map<String, Param> mine = new LinkedHashMap<>();
        for (Class<?> k = c.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                ConfigurationParameter cp = f.getAnnotation(ConfigurationParameter.class);
                if (cp == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Param p = param(c, component, cp.name().isEmpty() ? f.getName() : cp.name());
                p.annotated = true;
                p.category = cp.category();
                p.range = cp.range();
                p.isFinal = cp.isFinal();
                p.field = f;
                p.type = f.getGenericType();
                p.raw = f.getType();
                mine.putIfAbsent(p.name, p);
            }
        }
        List<String> named = new ArrayList<>(single.keySet());
        for (Method m : several) {
            for (Parameter a : m.getParameters()) {
                named.add(a.getName());
            }
        }
        for (String name : named) {
            if (!mine.containsKey(name)) {
                Param p = param(c, component, name);
                p.field = ReflectionUtils.findField(c.getClass(), name);
                p.getter = p.field == null ? getter(c.getClass(), name) : null;
                if (p.field != null) {
                    p.type = p.field.getGenericType();
                    p.raw = p.field.getType();
                } else if (p.getter != null) {
                    p.type = p.getter.getGenericReturnType();
                    p.raw = p.getter.getReturnType();
                } else {
                    continue;
                }
                mine.put(name, p);
            }
        }
        for (Param p : mine.values()) {
            p.changer = single.get(p.name);
            out.put(p.path(), p);
        }
    }

    private static Param param(Object owner, String component, String name) {
        Param p = new Param();
        p.owner = owner;
        p.component = component;
        p.name = name;
        return p;
    }

    private static String propertyOf(String setter) {
        String n = setter.startsWith("set") && setter.length() > 3 ? setter.substring(3) : setter;
        return Character.toLowerCase(n.charAt(0)) + n.substring(1);
    }

    private static Method getter(Class<?> type, String name) {
        String n = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String g : new String[]{"get" + n, "is" + n}) {
            try {
                Method m = type.getMethod(g);
                if (m.getReturnType() != void.class) {
                    return m;
                }
            } catch (NoSuchMethodException x) {
                // try the next form
            }
        }
        return null;
    }

    static String textOf(Object value) {
        return value == null ? null : TypeUtils.stringify(value);
    }

    private Map<String, Param> params() {
        if (params == null) {
            throw new IllegalStateException("The configuration proxy is over no subsystem");
        }
        return params;
    }

    private Param param(Object component, String name) {
        for (Param p : params().values()) {
            if (p.owner == component && p.name.equals(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException("No configuration parameter " + name + " in " + component);
    }

    private static Object convert(Param p, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String && p.raw != String.class) {
            return InputConversionEngine.convertArgToType((String) value, p.type);
        }
        if (!box(p.raw).isInstance(value)) {
            return InputConversionEngine.convertArgToType(TypeUtils.stringify(value), p.type);
        }
        return value;
    }

    private static Class<?> box(Class<?> c) {
        return c.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass() : c;
    }

    private static void checkConstraint(Param p, Object value) {
        String c = p.constraint();
        if (c == null || c.isEmpty()) {
            return;
        }
        try {
            Constraints.check(box(p.raw).getName(), textOf(value), c);
        } catch (IllegalArgumentException x) {
            throw new BulkSettingException("Value " + textOf(value) + " of " + p.path() + " refused: " + x.getMessage(), x);
        }
    }

    private boolean fromCommand() {
        return subsystem != null && subsystem.getCommandForThisThread() != null;
    }

    /** The value as the parameter's type, checked against its description. */
    public synchronized ViewValue getCheckedValue(Object component, String name, Object value) {
        Param p = param(component, name);
        Object v = convert(p, value);
        checkConstraint(p, v);
        return new ViewValue(v, textOf(v));
    }

    /** Submits a change of a component's parameter, applied when its changes are committed. */
    public synchronized void submitChange(Object component, String name, Object value) {
        Param p = param(component, name);
        submitted.computeIfAbsent(component, k -> new LinkedHashMap<>()).put(name, convert(p, value));
    }

    /** The changes submitted for the component, by parameter name. */
    public synchronized Map<String, Object> getSubmittedChanges(Object component) {
        Map<String, Object> s = submitted.get(component);
        return s == null ? new LinkedHashMap<>() : new LinkedHashMap<>(s);
    }

    /** Changes a parameter now, the other changes submitted for its component staying submitted. */
    public synchronized void change(Object component, String name, Object value) {
        Map<String, Object> pending = submitted.remove(component);
        try {
            submitChange(component, name, value);
            commit(component);
        } finally {
            submitted.remove(component);
            if (pending != null) {
                submitted.put(component, pending);
            }
        }
    }

    /** Commits the submitted changes of every component. */
    public synchronized void commitBulkChange() {
        for (Object c : new ArrayList<>(submitted.keySet())) {
            commit(c);
        }
    }

    private void commit(Object component) {
        Map<String, Object> changes = submitted.get(component);
        if (changes == null || changes.isEmpty()) {
            submitted.remove(component);
            return;
        }
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            Param p = param(component, e.getKey());
            if (p.fixedAtRuntime() && fromCommand()) {
                throw new IllegalStateException("Parameter " + p.path() + " can't be changed while the subsystem runs");
            }
            checkConstraint(p, e.getValue());
            if (p.changer == null && !p.annotated && covering(component, changes.keySet(), p.name) == null) {
                throw new IllegalArgumentException("Parameter " + p.path() + " has no changer");
            }
        }
        if (component instanceof Module || component instanceof ConfigurationBulkChangeHandler) {
            Map<String, Object> view = new LinkedHashMap<>();
            for (Param p : params().values()) {
                if (p.owner == component) {
                    view.put(p.name, p.value());
                }
            }
            view.putAll(changes);
            if (component instanceof Module) {
                ((Module) component).validateBulkChange(view);
            } else {
                ((ConfigurationBulkChangeHandler) component).validateBulkChange(view);
            }
        }
        submitted.remove(component);
        try {
            apply(component, changes, false);
        } catch (RuntimeException x) {
            state(ConfigurationState.UNCONFIGURED);
            throw x;
        }
        updateState();
    }

    /** The changer of several arguments that changes the parameter, all its arguments among the names. */
    private Method covering(Object component, Set<String> names, String name) {
        for (Method m : multiChangers.getOrDefault(component, List.of())) {
            List<String> args = new ArrayList<>();
            for (Parameter a : m.getParameters()) {
                args.add(a.getName());
            }
            if (args.contains(name) && names.containsAll(args)) {
                return m;
            }
        }
        return null;
    }

    private void apply(Object component, Map<String, Object> changes, boolean load) {
        Map<String, Object> left = new LinkedHashMap<>(changes);
        if (component instanceof Module) {
            left = new LinkedHashMap<>(((Module) component).setBulkParameter(left));
        }
        for (String name : new ArrayList<>(left.keySet())) {
            Method m = left.containsKey(name) ? covering(component, left.keySet(), name) : null;
            if (m != null && param(component, name).changer == null) {
                Object[] args = new Object[m.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = left.remove(m.getParameters()[i].getName());
                }
                invoke(m, component, args);
            }
        }
        for (Map.Entry<String, Object> e : left.entrySet()) {
            Param p = param(component, e.getKey());
            if (p.changer != null) {
                invoke(p.changer, component, e.getValue());
            } else if ((p.annotated || load) && p.field != null) {
                try {
                    p.field.setAccessible(true);
                    p.field.set(component, e.getValue());
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x);
                }
            } else {
                throw new IllegalArgumentException("Parameter " + p.path() + " has no changer");
            }
        }
    }

    private static void invoke(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException x) {
            Throwable t = x.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalArgumentException(t);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Told of a parameter that a component changed itself (by a changer of several arguments). */
    public synchronized void notifyChange(Object component, String name, Object value) {
        param(component, name);
        updateState();
    }

    private void updateState() {
        boolean dirty = params().values().stream().anyMatch(p -> !Objects.equals(p.text(), p.configured));
        state(dirty ? ConfigurationState.DIRTY : ConfigurationState.CONFIGURED);
    }

    private void state(ConfigurationState s) {
        if (subsystem != null) {
            subsystem.updateAgentState(s);
        }
    }

    private Set<String> categories() {
        Set<String> out = new TreeSet<>();
        out.add("");
        params().values().forEach(p -> out.add(p.category));
        return out;
    }

    /** {@code category:configuration} pairs; a lone name is a configuration of the default category. */
    private Map<String, String> parse(String... specs) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String s : specs) {
            int i = s.indexOf(':');
            String cat = i < 0 ? "" : s.substring(0, i).trim();
            if (!categories().contains(cat)) {
                throw new IllegalArgumentException("No configuration category " + cat);
            }
            out.put(cat, i < 0 ? s.trim() : s.substring(i + 1).trim());
        }
        return out;
    }

    /** The configuration of each category, by category: the name last loaded or saved. */
    public synchronized Map<String, String> getConfigurationNames() {
        return new TreeMap<>(configs);
    }

    /**
     * Loads the named configurations (the default one of each category not named): every
     * parameter they don't give takes the description's value again.
     *
     * @throws IllegalArgumentException when a named configuration was never saved
     */
    public synchronized void loadConfiguration(String... specs) {
        Map<String, String> named = parse(specs);
        Map<String, String> values = new TreeMap<>();
        for (String cat : categories()) {
            String name = named.getOrDefault(cat, "");
            Properties p;
            try {
                p = writer().getConfigurationProperties(new NamesAndTag(description.getSubsystemName(), name, description.getTag()), cat);
            } catch (IOException x) {
                throw new IllegalStateException("Cannot read configuration " + name, x);
            }
            if (p == null && !name.isEmpty()) {
                throw new IllegalArgumentException("No configuration " + name + (cat.isEmpty() ? "" : " of category " + cat) + " for " + description.getTag());
            }
            if (p != null) {
                p.forEach((k, v) -> values.put((String) k, (String) v));
            }
            named.put(cat, name);
        }
        load(named, values);
    }

    private void load(Map<String, String> names, Map<String, String> values) {
        for (String path : values.keySet()) {
            if (!params().containsKey(path)) {
                throw new IllegalArgumentException("No configuration parameter " + path + " in " + description.getSubsystemName());
            }
        }
        Map<Object, Map<String, Object>> byComponent = new IdentityHashMap<>();
        for (Param p : params().values()) {
            String text = values.containsKey(p.path()) ? values.get(p.path()) : defaultText(p);
            if (!Objects.equals(text, p.text())) {
                Object v = text == null ? null : convert(p, text);
                checkConstraint(p, v);
                byComponent.computeIfAbsent(p.owner, k -> new LinkedHashMap<>()).put(p.name, v);
            }
        }
        byComponent.forEach((c, changes) -> apply(c, changes, true));
        for (Param p : params().values()) {
            p.configured = p.text();
        }
        configs.clear();
        configs.putAll(names);
        submitted.clear();
        state(ConfigurationState.CONFIGURED);
    }

    private static String defaultText(Param p) {
        return p.description != null ? p.description.getParameterBase().getDefaultValue() : p.initial;
    }

    /** Saves the current values of every category under the name it was last loaded or saved under. */
    public synchronized void saveAllChanges() {
        List<String> specs = new ArrayList<>();
        for (String cat : categories()) {
            specs.add(cat + ":" + configs.getOrDefault(cat, ""));
        }
        saveChangesForCategoriesAs(specs.toArray(new String[0]));
    }

    /**
     * Saves categories under names ({@code category:configuration}, a lone name for the default
     * category): the values that differ from the description's.
     */
    public synchronized void saveChangesForCategoriesAs(String... specs) {
        for (Map.Entry<String, String> e : parse(specs).entrySet()) {
            String cat = e.getKey();
            Properties props = new Properties();
            for (Param p : params().values()) {
                if (p.category.equals(cat) && p.text() != null && !Objects.equals(p.text(), defaultText(p))) {
                    props.setProperty(p.path(), p.text());
                }
            }
            try (PrintWriter w = writer().getPrintWriter(new NamesAndTag(description.getSubsystemName(), e.getValue(), description.getTag()), cat)) {
                props.store(w, "configuration " + e.getValue() + " of " + description.getSubsystemName()
                        + (cat.isEmpty() ? "" : ", category " + cat));
                if (w.checkError()) {
                    throw new IOException("Write of configuration " + e.getValue() + " failed");
                }
            } catch (IOException x) {
                throw new IllegalStateException("Cannot save configuration " + e.getValue(), x);
            }
            configs.put(cat, e.getValue());
            for (Param p : params().values()) {
                if (p.category.equals(cat)) {
                    p.configured = p.text();
                }
            }
        }
        updateState();
    }

    /** Saved configurations as files in the configuration directory. */
    private static final class FileWriterProvider implements WriterProvider {

        private static File file(String configName, String tag, String category) {
            return new File(BootstrapResourceUtils.getConfigDirectory(), tag + (category.isEmpty() ? "" : "_" + category) + (configName.isEmpty() ? "" : "__" + configName) + ".properties");
        }

        @Override
        public PrintWriter getPrintWriter(String configName, String tag, String category) throws IOException {
            File f = file(configName, tag, category);
            f.getParentFile().mkdirs();
            return new PrintWriter(f, "UTF-8");
        }

        @Override
        public Properties getConfigurationProperties(String configName, String tag, String category) throws IOException {
            File f = file(configName, tag, category);
            if (!f.exists()) {
                return null;
            }
            try (InputStream in = new FileInputStream(f)) {
                Properties p = new Properties();
                p.load(in);
                return p;
            }
        }
    }
}
