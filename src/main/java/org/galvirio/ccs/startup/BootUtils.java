package org.galvirio.ccs.startup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.groovy.runtime.ResourceGroovyMethods;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.config.ASubsystemDescription;
import org.galvirio.ccs.config.DataFlavour;
import org.galvirio.ccs.config.Factories;
import org.galvirio.ccs.config.LocalConfigurationProxy;
import org.galvirio.ccs.config.NamesAndTag;
import org.galvirio.ccs.config.SubsystemDescription;
import org.galvirio.ccs.config.TextAndNode;
import org.galvirio.ccs.config.WriterProvider;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.description.ComponentNodeBuilder;
import org.galvirio.ccs.description.DescriptiveNode;
import org.galvirio.ccs.description.groovy.CCSBuilder;
import org.galvirio.gruth.jutils.MapArgs;

/**
 * Builds the subsystems of the older generation ({@link NodeModularSubsystem}) from their
 * descriptions: {@code <name>.groovy} files of the description builder (a name may carry a
 * resource path, where the file is looked for before it is by its base name, and the older
 * extension {@code .groo}). The description's name is the
 * subsystem's tag, and its name too unless the top node is a NodeModularSubsystem.
 * <p>
 * Besides its parameters, a node of such a description may give {@code constraints:} a map from
 * parameter names to the constraint their values must meet ({@code "min..max"},
 * {@code "##val##expression"} or a {@link org.galvirio.ccs.config.Constraints.Controler}
 * class), and {@code fixedAtRuntime:} a list of the parameters that commands may not change
 * while the subsystem runs.
 */
public class BootUtils {

    static final String CONSTRAINTS = "constraints";
    static final String FIXED = "fixedAtRuntime";

    private BootUtils() {
    }

    /** The subsystem the description builds, with its default configuration. */
    public static <S extends Subsystem> S getSubsystemFromFile(String description) {
        return getSubsystemFromFile(description, null);
    }

    /**
     * The subsystem the description builds, with the named configuration ({@code category:name}, or a
     * name). A description whose top node is an agent of the current generation (a Subsystem, not a
     * NodeModularSubsystem) gives that agent, as {@code Main} boots it.
     */
    @SuppressWarnings("unchecked")
    public static <S extends Subsystem> S getSubsystemFromFile(String description, String configName) {
        return (S) new LocalBootObject(description, configName, null, null).getAgent();
    }

    /** The description of the subsystem that the description file builds. */
    public static SubsystemDescription buildSubsystemDescription(String description) {
        LocalBootObject b = new LocalBootObject(description, null, null, null);
        return describe((NodeModularSubsystem) b.build(null), DataFlavour.TREE_FROM_SOURCE, b.source);
    }

    /** Boots a subsystem from its description file, under a name and with a writer provider of its own. */
    public static class LocalBootObject {

        private final String description;
        private final String configName;
        private final String alias;
        private final WriterProvider writerProvider;
        private TextAndNode source;

        /**
         * @param configName the configuration to load; null for the default one
         * @param alias a name to boot the subsystem under; null for its own
         * @param writerProvider where its configurations are saved; null for the default
         */
        public LocalBootObject(String description, String configName, String alias, WriterProvider writerProvider) {
            this.description = description;
            this.configName = configName;
            this.alias = alias;
            this.writerProvider = writerProvider;
        }

        /** The agent of the description, from its tree when already read (else null). */
        private Subsystem build(DescriptiveNode read) {
            String name = description.startsWith("/") ? description.substring(1) : description;
            name = name.endsWith(".groo") ? name.substring(0, name.length() - 5) : name.endsWith(".groovy") ? name.substring(0, name.length() - 7) : name;
            URL url = BootstrapResourceUtils.getResourceURL(name + ".groovy");
            File file = new File(description);
            if (description.endsWith(".groovy") && file.isFile()) {
                try {
                    url = file.toURI().toURL();
                } catch (java.net.MalformedURLException x) {
                    throw new IllegalArgumentException(description, x);
                }
            } else if (url == null && name.contains("resources/")) {
                // a path in a part's resources, from another working directory: the class-path resource
                url = BootstrapResourceUtils.getResourceURL(name.substring(name.indexOf("resources/") + 10) + ".groovy");
            }
            if (url == null && name.contains("/")) {
                url = BootstrapResourceUtils.getResourceURL(name.substring(name.lastIndexOf('/') + 1) + ".groovy");
            }
            if (url == null) {
                throw new IllegalArgumentException("No description file " + name + ".groovy");
            }
            String tag = name.substring(name.lastIndexOf('/') + 1);
            DescriptiveNode node = read;
            if (node == null) {
                CCSBuilder reader = new CCSBuilder(alias);
                Properties p = new Properties();
                p.putAll(BootstrapResourceUtils.getBootstrapSystemProperties());
                reader.setBuildProperties(p);
                node = reader.readDescription(url);
            }
            try {
                source = new TextAndNode(ResourceGroovyMethods.getText(url, "UTF-8"), node);
            } catch (IOException x) {
                throw new IllegalArgumentException("Cannot read the description " + url, x);
            }
            Class<?> top = (Class<?>) node.getArgs().getPositional().get(0);
            if (Subsystem.class.isAssignableFrom(top) && !NodeModularSubsystem.class.isAssignableFrom(top)) {
                return org.galvirio.ccs.BootUtils.getSubsystemFromNode(node, description, configName, alias);
            }
            return rawSubsystemFromDescriptionNode(node, alias, tag, configName, tag);
        }

        /** Builds the subsystem and loads its configuration. */
        public NodeModularSubsystem getSubsystem() {
            return (NodeModularSubsystem) getAgent();
        }

        /** Builds the agent; a NodeModularSubsystem also loads its configuration. */
        public Subsystem getAgent() {
            return getAgent(null);
        }

        /** As {@link #getAgent()}, from the description's tree when it was already read (else null). */
        public Subsystem getAgent(DescriptiveNode read) {
            Subsystem s = build(read);
            if (s instanceof NodeModularSubsystem) {
                configure((NodeModularSubsystem) s, describe((NodeModularSubsystem) s, DataFlavour.TREE_FROM_SOURCE, source), configName, writerProvider);
            }
            return s;
        }
    }

    /** Gives the subsystem a configuration proxy over its description, and loads the named configuration. */
    static void configure(NodeModularSubsystem s, SubsystemDescription description, String configName, WriterProvider writerProvider) {
        s.setConfigurationProxy(new LocalConfigurationProxy(Factories.createRawConfigProfile(description, "", ""), writerProvider));
        s.getConfigurationProxy().loadConfiguration(configName == null || configName.isEmpty() ? new String[0] : new String[]{configName});
    }

    /**
     * The subsystem a description tree builds, with no configuration proxy yet.
     *
     * @param alias a name to boot it under, or null
     * @param subsystemName its name, unless the top node is a NodeModularSubsystem
     * @param configName the configuration it is to run (given to its proxy after)
     * @param tag the tag of its description
     */
    public static NodeModularSubsystem rawSubsystemFromDescriptionNode(DescriptiveNode node, String alias, String subsystemName, String configName, String tag) {
        Map<String, String> constraints = new LinkedHashMap<>();
        Set<String> fixed = new HashSet<>();
        ComponentLookup built = ComponentNodeBuilder.buildComponentNode(strip(node, null, constraints, fixed));
        Object top = built.getTopComponentNode().getComponent();
        NodeModularSubsystem s;
        if (top instanceof NodeModularSubsystem) {
            s = (NodeModularSubsystem) top;
            s.setLookup(built);
            s.setTag(tag);
        } else {
            s = new NodeModularSubsystem(subsystemName, tag);
            ComponentLookup lookup = new ComponentLookup(new ComponentNode(subsystemName, s));
            graft(built, built.getTopComponentNode(), lookup, lookup.getTopComponentNode());
            s.setLookup(lookup);
        }
        if (alias != null) {
            s.rename(alias);
        }
        s.constraints = constraints;
        s.fixed = fixed;
        return s;
    }

    /** A copy of the description without the constraints, which go to the map and set. */
    private static DescriptiveNode strip(DescriptiveNode node, DescriptiveNode parent, Map<String, String> constraints, Set<String> fixed) {
        Map<String, Object> named = new LinkedHashMap<>(node.getArgs().getNamed());
        Object c = named.remove(CONSTRAINTS);
        if (c instanceof Map) {
            ((Map<?, ?>) c).forEach((k, v) -> constraints.put(node.getName() + "//" + k, v instanceof Class ? ((Class<?>) v).getName() : String.valueOf(v)));
        }
        Object f = named.remove(FIXED);
        if (f instanceof Iterable) {
            ((Iterable<?>) f).forEach(k -> fixed.add(node.getName() + "//" + k));
        }
        DescriptiveNode copy = new DescriptiveNode(parent, node.getName(), new MapArgs(named, node.getArgs().getPositional()));
        for (DescriptiveNode child : node.getChildren()) {
            copy.addChild(strip(child, copy, constraints, fixed));
        }
        return copy;
    }

    private static void graft(ComponentLookup from, ComponentNode node, ComponentLookup to, ComponentNode parent) {
        ComponentNode copy = new ComponentNode(node.getKey(), node.getComponent());
        to.addComponentNodeToLookup(parent, copy);
        for (Object child : from.listChildren(node, Object.class)) {
            graft(from, from.getComponentNodeForObject(child), to, copy);
        }
    }

    /** The description of a built subsystem: its parameters as they are now, with their constraints. */
    static ASubsystemDescription describe(NodeModularSubsystem s, DataFlavour flavour, Serializable data) {
        ASubsystemDescription d = new ASubsystemDescription(s.getName(), s.getTag(), flavour, data);
        LocalConfigurationProxy.describeParameters(s.getLookup(), s.constraints, s.fixed).forEach(d::addParameterDescription);
        return d;
    }

    /** The directory where description trees are cached: {@code cache} in the configuration directory. */
    static File cacheDir() {
        return new File(BootstrapResourceUtils.getConfigDirectory(), "cache");
    }

    /** Keeps the description tree a subsystem was booted from, to boot it again without its boot host. */
    public static void saveInCache(DescriptiveNode node, String subsystemName, String configName, String tag) throws IOException {
        File dir = cacheDir();
        dir.mkdirs();
        File f = new File(dir, baseNameFromNames(new NamesAndTag(subsystemName, configName, tag)) + ".ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(node);
            out.writeObject(subsystemName);
            out.writeObject(configName);
            out.writeObject(tag);
        }
    }

    /** Boots the subsystem cached last. */
    public static NodeModularSubsystem bootFromCache() throws Exception {
        File[] cached = cacheDir().listFiles((d, n) -> n.endsWith(".ser"));
        if (cached == null || cached.length == 0) {
            throw new IllegalStateException("No subsystem in the cache " + cacheDir());
        }
        List<File> files = new ArrayList<>(List.of(cached));
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return SubsystemBootFromStream.boot(files.get(0));
    }

    /** The base name of the files of a configuration. */
    public static String baseNameFromNames(NamesAndTag names) {
        return names.toString();
    }
}
