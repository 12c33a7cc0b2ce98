package org.galvirio.ccs.framework;

/**
 * A component that takes part in its agent's life. The agent calls each hook on every
 * component of its tree, parents before children, in this order: {@link #build} (the tree may
 * still grow), then, once lookup fields are filled, {@link #preInit}, the configuration,
 * {@link #init}, {@link #postInit}, {@link #preStart}, {@link #start} and, once the agent is
 * operational, {@link #postStart}. {@link #shutdown} is called when the agent stops, children
 * before parents.
 */
public interface HasLifecycle {

    default void build() {
    }

    default void preInit() {
    }

    default void init() {
    }

    default void postInit() {
    }

    default void preStart() {
    }

    default void start() {
    }

    default void postStart() {
    }

    default void shutdown() {
    }
}
