package org.galvirio.ccs.description;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component of an agent's component tree, under its node name (key). Its place in the tree is
 * given by the {@link ComponentLookup} it is added to.
 */
public class ComponentNode {

    private final String key;
    private final Object component;
    private ComponentNode parent;
    /** The children by key, in the order they were added; changed by ComponentLookup only. */
    final Map<String, ComponentNode> children = new LinkedHashMap<>();

    public ComponentNode(String key, Object component) {
        this.key = key;
        this.component = component;
    }

    public String getKey() {
        return key;
    }

    public Object getComponent() {
        return component;
    }

    /** The parent node; null for the top node and for a node not yet in a tree. */
    public ComponentNode getParent() {
        return parent;
    }

    void setParent(ComponentNode parent) {
        this.parent = parent;
    }

    /** The keys from below the top node down to this one, joined by '/'; "" for the top node. */
    public String getPath() {
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getPath();
        return parentPath.isEmpty() ? key : parentPath + "/" + key;
    }

    @Override
    public String toString() {
        return "ComponentNode{" + key + "}";
    }
}
