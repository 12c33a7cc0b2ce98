package org.galvirio.ccs.subsystem.common.states;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.galvirio.ccs.config.ConfigurationBulkChangeHandler;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * A configuration node associated with one state of an enum of states.
 * <p>
 * Subclasses apply bulk parameter changes in {@link #applyChanged}; after
 * that, the optional onChanged action is called with the node's state.
 * <p>
 * {@link #addPerStateNodes} creates one node per enum value from a supplied
 * factory and registers the nodes in the component tree.
 */
public abstract class StateConfigNode<S extends Enum<?>> implements ConfigurationBulkChangeHandler {

    private final S state;
    /**
     * May be null; then setParameterBulk only applies the changes.
     */
    private final Consumer<S> onChanged;

    /**
     * Constructor for subclasses to add the state and the action to invoke when
     * the parameters have been applied.
     *
     * @param state the state this node is associated with
     * @param onChanged action called with the state after changes are applied;
     *                  may be null
     */
    protected StateConfigNode(S state, Consumer<S> onChanged) {
        this.state = state;
        this.onChanged = onChanged;
    }

    /**
     * The state with which this instance is associated.
     *
     * @return the state this node is associated with
     */
    public final S getState() {
        return state;
    }

    /**
     * Takes a set of updated parameter values associated with the state and
     * passes them on to the appropriate handler.
     * <p>
     * Delegates the parameter update to {@link #applyChanged}, and then calls
     * onChanged, if set, with the state.
     * </p>
     * @param params the updated parameters
     */
    @Override
    public final void setParameterBulk(Map<String, Object> params) {
        // Runs first, so onChanged sees the node already updated; if applyChanged throws,
        // onChanged is not called. The method is final so subclasses cannot change this order.
        applyChanged(params);
        if (onChanged != null) {
            onChanged.accept(getState());
        }
    }

    /**
     * Handles the parameters for this node.
     *
     * @param params the updated set of parameters
     */
    protected abstract void applyChanged(Map<String, Object> params);

    /**
     * Creates one node per enum value and registers it in the component tree
     * beneath {@code parent}, named after the enum value.
     *
     * @param <S> the enum which the state config node handles
     * @param lookup the components lookup
     * @param parent the object that will own these nodes
     * @param enumClass the enum whose values we are handling
     * @param factory maps the state to the corresponding node
     * @return a map of the nodes by state
     */
    public static <S extends Enum<S>, N extends StateConfigNode<S>> Map<S, N> addPerStateNodes(
            ComponentLookup lookup,
            Object parent,
            Class<S> enumClass,
            Function<S, N> factory) {
        // Looked up once; every per-state node goes beneath this one parent.
        ComponentNode parentNode = lookup.getComponentNodeForObject(parent);
        // Keyed by the enum, so iteration follows declaration order; this is why S is bound as
        // Enum<S> here.
        Map<S, N> nodes = new EnumMap<>(enumClass);
        for (S state : enumClass.getEnumConstants()) {
            // The factory is called exactly once per constant, and the same node is both returned
            // in the map and registered.
            N node = factory.apply(state);
            nodes.put(state, node);
            // Named by the constant's name, so names are unique under the parent.
            lookup.addComponentNodeToLookup(parentNode,
                    new ComponentNode(state.name(), node));
        }
        return nodes;
    }

}
