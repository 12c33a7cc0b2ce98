/*
 * Sets the lookup-annotated instance fields of every component in an agent's tree, and of the
 * agent's services, by reflection. inject pairs each object with the node it is treated as
 * belonging to, then walks that object's class chain and hands each annotated field either the
 * node's key or path, or to fill. fill gathers matching components with candidates, which picks
 * nodes by the field's strategy, adds services where the strategy allows, and then either stores
 * the first match or merges all of them into a collection or map. newCollection, element, addBelow
 * and set are helpers for that path.
 */
package org.galvirio.ccs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.commons.annotations.LookupPath;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * Fills the {@link LookupField}, {@link LookupName} and {@link LookupPath} fields of the
 * components of an agent's tree. A lookup field of a single type takes the first candidate of
 * that type; a List or Collection takes all of them, a Map takes them by node name. Services
 * of the agent are candidates of the TREE strategy, and of the CHILDREN strategy of the top
 * node; their own lookup fields are filled too.
 */
final class LookupInjector {

    private LookupInjector() {
    }

    /**
     * Services are paired with the top node, so a lookup from a service sees the tree as the top
     * component does and never finds the top component itself unless the strategy is TOP.
     */
    static void inject(Agent agent, ComponentLookup tree) {
        List<Object[]> holders = new ArrayList<>();
        for (ComponentNode node : Agent.nodesOf(tree)) {
            holders.add(new Object[]{node, node.getComponent()});
        }
        // The agent's services get their lookup fields as a component at the top would.
        for (Object s : agent.getAgentServices()) {
            holders.add(new Object[]{tree.getTopComponentNode(), s});
        }
        for (Object[] h : holders) {
            ComponentNode node = (ComponentNode) h[0];
            Object c = h[1];
            // Declared fields of every superclass are visited, private ones included, stopping
            // before Object; static fields are skipped.
            for (Class<?> k = c.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    // A field carrying several of these annotations gets only one value, with
                    // LookupName first, then LookupPath, then LookupField.
                    if (f.isAnnotationPresent(LookupName.class)) {
                        set(f, c, node.getKey());
                    } else if (f.isAnnotationPresent(LookupPath.class)) {
                        set(f, c, node.getPath());
                    } else if (f.isAnnotationPresent(LookupField.class)) {
                        fill(agent, tree, node, c, f, f.getAnnotation(LookupField.class));
                    }
                }
            }
        }
    }

    /**
     * found is keyed by node key in candidate order, so a later node with the same key replaces
     * the earlier value but keeps its position.
     */
    private static void fill(Agent agent, ComponentLookup tree, ComponentNode node, Object c, Field f, LookupField lf) {
        Class<?> ft = f.getType();
        boolean many = Collection.class.isAssignableFrom(ft) || Map.class.isAssignableFrom(ft);
        // For a Map the value type argument is used: Map<String, Heater> looks for Heater
        // instances, while a raw List accepts any Object.
        Class<?> want = many ? element(f.getGenericType(), Map.class.isAssignableFrom(ft) ? 1 : 0) : ft;
        Map<String, Object> found = new LinkedHashMap<>();
        for (ComponentNode n : candidates(tree, node, lf.strategy(), f.getName())) {
            Object o = n.getComponent();
            // The requesting node is dropped from its own results. For SIBLINGS under parent P
            // with children A, B, C, node B gets candidates A, B, C and keeps A and C. pathFilter
            // is a regex that must match the whole path.
            if ((n != node || lf.strategy() == LookupField.Strategy.TOP) && want.isInstance(o) && (lf.pathFilter().isEmpty() || n.getPath().matches(lf.pathFilter()))) {
                found.put(n.getKey(), o);
            }
        }
        boolean top = node == tree.getTopComponentNode();
        if ((lf.strategy() == LookupField.Strategy.TREE || (lf.strategy() == LookupField.Strategy.CHILDREN && top)) && lf.pathFilter().isEmpty()) {
            for (Object s : agent.getAgentServices()) {
                if (want.isInstance(s)) {
                    // Services are keyed by simple class name and never replace a component
                    // already found under that key.
                    found.putIfAbsent(s.getClass().getSimpleName(), s);
                }
            }
        }
        if (!many) {
            // With no match the field keeps whatever value it already had.
            if (!found.isEmpty()) {
                set(f, c, found.values().iterator().next());
            }
            return;
        }
        try {
            f.setAccessible(true);
            // An existing collection or map in the field is extended rather than replaced.
            Object cur = f.get(c);
            if (Map.class.isAssignableFrom(ft)) {
                Map<String, Object> m = cur == null ? new LinkedHashMap<>() : (Map<String, Object>) cur;
                // Entries already in the map under the same keys are overwritten.
                m.putAll(found);
                f.set(c, m);
            } else {
                Collection<Object> l = cur == null ? newCollection(ft) : (Collection<Object>) cur;
                for (Object o : found.values()) {
                    // Uses equals, so an object already present is not added twice.
                    if (!l.contains(o)) {
                        l.add(o);
                    }
                }
                f.set(c, l);
            }
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    private static List<ComponentNode> candidates(ComponentLookup tree, ComponentNode node, LookupField.Strategy s, String fieldName) {
        List<ComponentNode> out = new ArrayList<>();
        switch (s) {
            case TOP:
                out.add(tree.getTopComponentNode());
                break;
            case CHILDREN:
                tree.listChildren(node, Object.class).forEach(o -> out.add(tree.getComponentNodeForObject(o)));
                break;
            case DESCENDANTS:
                List<ComponentNode> all = new ArrayList<>();
                addBelow(tree, node, all);
                out.addAll(all);
                break;
            case ANCESTORS:
                // Nearest ancestor first, so a single-valued ANCESTORS field gets the closest
                // matching parent.
                for (ComponentNode p = node.getParent(); p != null; p = p.getParent()) {
                    out.add(p);
                }
                break;
            case SIBLINGS:
                // The root has no siblings and gets an empty list.
                if (node.getParent() != null) {
                    tree.listChildren(node.getParent(), Object.class).forEach(o -> out.add(tree.getComponentNodeForObject(o)));
                }
                break;
            case BYNAME:
                for (ComponentNode n : Agent.nodesOf(tree)) {
                    if (n.getKey().equals(fieldName)) {
                        out.add(n);
                    }
                }
                break;
            // TREE and any other strategy take every node of the tree.
            default:
                out.addAll(Agent.nodesOf(tree));
        }
        return out;
    }

    /**
     * List, Collection, Iterable or ArrayList get an ArrayList; Set, HashSet or LinkedHashSet get
     * a LinkedHashSet; other field types get an ArrayDeque.
     */
    private static Collection<Object> newCollection(Class<?> ft) {
        if (ft.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
        }
        if (ft.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<>();
        }
        return new ArrayDeque<>();
    }

    /**
     * Depth-first pre-order: each child is added before its own descendants.
     */
    private static void addBelow(ComponentLookup tree, ComponentNode n, List<ComponentNode> out) {
        for (Object o : tree.listChildren(n, Object.class)) {
            ComponentNode c = tree.getComponentNodeForObject(o);
            out.add(c);
            addBelow(tree, c, out);
        }
    }

    /**
     * Wildcards and type variables give Object, which accepts any candidate.
     */
    private static Class<?> element(Type t, int index) {
        if (t instanceof ParameterizedType) {
            Type a = ((ParameterizedType) t).getActualTypeArguments()[index];
            if (a instanceof Class) {
                return (Class<?>) a;
            }
            if (a instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) a).getRawType();
            }
        }
        return Object.class;
    }

    /**
     * Access checks are switched off first so private fields can be written.
     */
    private static void set(Field f, Object c, Object v) {
        try {
            f.setAccessible(true);
            f.set(c, v);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }
}
