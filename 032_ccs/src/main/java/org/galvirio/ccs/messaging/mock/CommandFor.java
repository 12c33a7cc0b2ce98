package org.galvirio.ccs.messaging.mock;

/**
 * Action that a dispatcher applies to each registered executant.
 */
public interface CommandFor<T> {

    public void invokeOn(T executant);
}
