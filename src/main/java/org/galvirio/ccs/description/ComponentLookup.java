package org.galvirio.ccs.description;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An agent's component tree: finds its components by path, by node name, by type among the
 * children or descendants of a node, and finds the node of a component.
 * <p>
 * A path is the node keys from below the top node, joined by '/': "" is the top node, "a/b" the
 * node b under the top's child a. Keys are unique among the children of a node, and a component
 * (the same object) stands in one node only.
 */
public class ComponentLookup {

    private final ComponentNode top;
    private final Map<String, ComponentNode> byPath = new HashMap<>();
    private final Map<Object, ComponentNode> byComponent = new IdentityHashMap<>();

    public ComponentLookup(ComponentNode top) {
        this.top = top;
        byPath.put("", top);
        byComponent.put(top.getComponent(), top);
    }

    /**
     * Adds a node under a node of this tree.
     *
     * @throws IllegalArgumentException when the parent is not in this tree, the child is already
     * in a tree or its component is, or the parent has a child of the same key
     */
    public synchronized void addComponentNodeToLookup(ComponentNode parent, ComponentNode child) {
        if (parent == null || byComponent.get(parent.getComponent()) != parent) {
            throw new IllegalArgumentException("Parent node " + parent + " is not in this component tree");
        }
        if (child == top || child.getParent() != null || byComponent.containsKey(child.getComponent())) {
            throw new IllegalArgumentException("The component of node " + child.getKey() + " is already in a component tree");
        }
        if (parent.children.containsKey(child.getKey())) {
            throw new IllegalArgumentException("Node " + parent.getPath() + " already has a child named " + child.getKey());
        }
        child.setParent(parent);
        parent.children.put(child.getKey(), child);
        byPath.put(child.getPath(), child);
        byComponent.put(child.getComponent(), child);
    }

    public ComponentNode getTopComponentNode() {
        return top;
    }

    /** The node at the path, or null; a path may also start with the top node's name. */
    public synchronized ComponentNode getNodeByPath(String path) {
        ComponentNode node = byPath.get(path);
        String top = this.top.getKey();
        if (node == null && path.startsWith(top) && (path.length() == top.length() || path.charAt(top.length()) == '/')) {
            node = byPath.get(path.substring(Math.min(path.length(), top.length() + 1)));
        }
        return node;
    }

    /** The component at the path, or null. */
    public synchronized Object getComponentByPath(String path) {
        ComponentNode node = getNodeByPath(path);
        return node == null ? null : node.getComponent();
    }

    /** The component of the first node, in building order, with this name, or null. */
    public synchronized Object getComponentByName(String name) {
        if (top.getKey().equals(name)) {
            return top.getComponent();
        }
        for (ComponentNode node : descendants(top)) {
            if (node.getKey().equals(name)) {
                return node.getComponent();
            }
        }
        return null;
    }

    /** The node of this component (the same object), or null. */
    public synchronized ComponentNode getComponentNodeForObject(Object component) {
        return byComponent.get(component);
    }

    public synchronized boolean containsComponent(Object component) {
        return byComponent.containsKey(component);
    }

    /** The node name of this component, or null. */
    public synchronized String getNameOfComponent(Object component) {
        ComponentNode node = byComponent.get(component);
        return node == null ? null : node.getKey();
    }

    /** The node's children whose component is of this type, by key, in building order. */
    public synchronized <T> Map<String, T> getChildren(ComponentNode node, Class<T> type) {
        Map<String, T> out = new LinkedHashMap<>();
        for (ComponentNode child : node.children.values()) {
            if (type.isInstance(child.getComponent())) {
                out.put(child.getKey(), type.cast(child.getComponent()));
            }
        }
        return out;
    }

    /** The components of this type among the node's children, in building order. */
    public synchronized <T> List<T> listChildren(ComponentNode node, Class<T> type) {
        return new ArrayList<>(getChildren(node, type).values());
    }

    /**
     * The components of this type among the node's descendants (the node itself left out), in
     * building order; a null node stands for the top node.
     */
    public synchronized <T> List<T> listDescendants(ComponentNode node, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ComponentNode n : descendants(node == null ? top : node)) {
            if (type.isInstance(n.getComponent())) {
                out.add(type.cast(n.getComponent()));
            }
        }
        return out;
    }

    /** The descendants of a node, parents before children, children in the order added. */
    private List<ComponentNode> descendants(ComponentNode node) {
        List<ComponentNode> out = new ArrayList<>();
        for (ComponentNode child : node.children.values()) {
            out.add(child);
            out.addAll(descendants(child));
        }
        return out;
    }
}
