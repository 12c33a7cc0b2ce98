package org.galvirio.ccs;

import java.net.URL;
import java.util.Properties;

import org.galvirio.ccs.bootstrap.BootstrapResourceUtils;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNodeBuilder;
import org.galvirio.ccs.description.DescriptiveNode;
import org.galvirio.ccs.description.groovy.CCSBuilder;
import org.galvirio.ccs.startup.NodeModularSubsystem;

/** Builds agents from their description files. */
public class BootUtils {

    private BootUtils() {
    }

    /** The subsystem the named description builds, with its default configuration. */
    public static Subsystem getSubsystemFromFile(String description) {
        return getSubsystemFromFile(description, null, null);
    }

    /** The subsystem the named description builds, to load the given configuration tags. */
    public static Subsystem getSubsystemFromFile(String description, String tags) {
        return getSubsystemFromFile(description, tags, null);
    }

    /**
     * The subsystem the named description builds. A subsystem of the older generation (its top
     * node a {@link NodeModularSubsystem}) is booted as {@link org.galvirio.ccs.startup.BootUtils}
     * boots it, with its configuration ({@link org.galvirio.ccs.config.LocalConfigurationProxy}).
     *
     * @param description the description's name, found as {@code <name>.groovy}
     * @param tags the configuration to load, as {@code cat:tag} pairs (null for the default)
     * @param agentName a name to boot the subsystem under, or null for its own
     */
    public static Subsystem getSubsystemFromFile(String description, String tags, String agentName) {
        URL url = BootstrapResourceUtils.getResourceURL(description + ".groovy");
        if (url == null) {
            throw new IllegalArgumentException("No description file " + description + ".groovy");
        }
        CCSBuilder reader = new CCSBuilder(agentName);
        reader.setBuildProperties(buildProperties(description, tags));
        DescriptiveNode node = reader.readDescription(url);
        if (NodeModularSubsystem.class.isAssignableFrom((Class<?>) node.getArgs().getPositional().get(0))) {
            return new org.galvirio.ccs.startup.BootUtils.LocalBootObject(description, tags, agentName, null).getAgent(node);
        }
        return getSubsystemFromNode(node, description, tags, agentName);
    }

    /**
     * The agent that a description tree of the current generation builds: its top node, at the
     * top of its own tree.
     */
    public static Subsystem getSubsystemFromNode(DescriptiveNode node, String description, String tags, String agentName) {
        ComponentLookup lookup = ComponentNodeBuilder.buildComponentNode(node);
        Object top = lookup.getTopComponentNode().getComponent();
        if (!(top instanceof Subsystem)) {
            throw new IllegalArgumentException("Description " + description + " does not build a Subsystem but " + top);
        }
        Subsystem s = (Subsystem) top;
        if (agentName != null) {
            s.setName(agentName);
        }
        s.setComponentLookup(lookup);
        s.setConfigurationTags(tags);
        return s;
    }

    /**
     * The component tree the named description builds. Its {@code buildProperties} are the
     * bootstrap properties and, when the tags hold a {@code build:<tag>[|<tag>...]} item, the
     * description's build properties of those tags.
     */
    public static ComponentLookup buildComponentLookupFromDescription(String description, String tags, String agentName) {
        return ComponentNodeBuilder.buildComponentNode(description, agentName, buildProperties(description, tags));
    }

    private static Properties buildProperties(String description, String tags) {
        Properties p = new Properties();
        p.putAll(BootstrapResourceUtils.getBootstrapSystemProperties());
        for (String item : tags == null ? new String[0] : tags.split(",")) {
            if (item.trim().startsWith("build:")) {
                p.putAll(ConfigurationService.getBuildProperties(description, item.trim()));
            }
        }
        return p;
    }
}
