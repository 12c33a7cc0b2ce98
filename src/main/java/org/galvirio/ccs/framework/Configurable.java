package org.galvirio.ccs.framework;

import java.util.LinkedHashMap;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * A named component of a subsystem's tree that can reach the rest of the tree through its
 * {@link Environment}.
 */
public interface Configurable {

    String getName();

    /** Where the component sits in its subsystem's tree; null while it is in none. */
    Environment getEnvironment();

    /** The component's children of the given type, by name (none while it is in no tree). */
    default <T> Map<String, T> getChildren(Class<T> type) {
        Environment e = getEnvironment();
        return e == null ? new LinkedHashMap<>() : e.getChildren(type);
    }

    /** A component's place in the tree of its subsystem. */
    final class Environment {

        private final Subsystem subsystem;
        private final ComponentLookup lookup;
        private final ComponentNode node;

        public Environment(Subsystem subsystem, ComponentLookup lookup, ComponentNode node) {
            this.subsystem = subsystem;
            this.lookup = lookup;
            this.node = node;
        }

        /** The environment of a component in the subsystem's tree, or null if it is not there. */
        public static Environment of(Subsystem subsystem, Object component) {
            if (subsystem == null) {
                return null;
            }
            ComponentLookup l = subsystem.getComponentLookup();
            ComponentNode n = l.getComponentNodeForObject(component);
            return n == null ? null : new Environment(subsystem, l, n);
        }

        public Subsystem getSubsystem() {
            return subsystem;
        }

        /** The name of the component's node. */
        public String getName() {
            return node.getKey();
        }

        public <T> Map<String, T> getChildren(Class<T> type) {
            return lookup.getChildren(node, type);
        }

        /** The component of that name anywhere in the tree, or null. */
        public Object getComponentByName(String name) {
            return lookup.getComponentByName(name);
        }

        /** The component above this one, or null at the top. */
        public Object getParent() {
            return node.getParent() == null ? null : node.getParent().getComponent();
        }
    }
}
