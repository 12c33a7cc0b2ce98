package org.galvirio.ccs;

/**
 * An agent service that takes part in its agent's start: {@link #preInit} runs before the
 * components' preInit, {@link #preStart} after their preStart (so they may still use the
 * service in their own), and {@link #afterStart} once the agent is operational.
 */
public interface ServiceLifecycle {

    default void preInit() {
    }

    default void preStart() {
    }

    default void afterStart() {
    }
}
